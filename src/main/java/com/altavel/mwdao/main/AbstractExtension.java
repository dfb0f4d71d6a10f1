package com.altavel.mwdao.main;

import android.app.Dialog;
import android.graphics.drawable.Drawable;

public interface AbstractExtension {

	/**
     * text selection popup window option click handler
     */
    void  handleTextSelectionOption(String selectedText);
    
    /**
     * plugin in enabled state, tell the plugin it could create object
     */
    void onEnable();
    
    /**
     * plugin in disabled state
     */
    void onDisable();
    
    /**
     * custom addon bar button ui icon
     * @return Drawable icon
     */
    Drawable getAddonBarIcon();
    
    /**
     * custom addon bar button ui title
     */
    String getAddonBarTitle();
    
    /**
     * addon bar click handler
     */
    int onAddonClick();
    
    /**
     * indicate the plugin need custom option be add in text selection popup window
     */
    boolean wantToShowOptionForTextSelection();
    
    /**
     * plugin need a addon bar button to present it's ui
     */
    boolean wantToShowInAddonBar();
    
    /**
     * create addon dialog
     */
    Dialog onCreateAddonDialog();
}
