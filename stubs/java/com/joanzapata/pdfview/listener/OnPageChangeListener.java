package com.joanzapata.pdfview.listener;

/**
 * Stand-in for the page listener of the android-pdfview library
 * (com.joanzapata.pdfview.listener.OnPageChangeListener), which no registry serves.
 */
public interface OnPageChangeListener {

	/**
	 * page is 1-based; pageCount is the number of pages of the document.
	 */
	void onPageChanged(int page, int pageCount);
}
