/*
 * Holds the four text views for one user comment.
 */
package com.altavel.mwdao.bean;

import android.widget.TextView;

public class Commentbean {

	public TextView userCommentContent;
	public TextView userCommentTime;
	public TextView userCommentName;
	public TextView userCommentId;

}
