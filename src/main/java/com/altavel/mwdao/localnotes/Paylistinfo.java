package com.altavel.mwdao.localnotes;

/**
 * One purchasable package from the server's pay list, as UpdateVip lists it.
 */
public class Paylistinfo {
	
	private String Typeid;
	private String Name;
	private String Desc;
	private double Price;
	private String Size;

	public String getTypeid() {
		return Typeid;
	}

	public void setTypeid(String typeid) {
		Typeid = typeid;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public void setDesc(String desc) {
		Desc = desc;
	}

	public double getPrice() {
		return Price;
	}

	public void setPrice(double price) {
		Price = price;
	}

	public void setSize(String size) {
		Size = size;
	}
}
