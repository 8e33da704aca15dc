/*
 * Callback that receives the position of the tapped slide page.
 */
package com.priritia.thirdparty.slideview;

public interface SlideOnClick {
	public void onMyclick(int position);
}
