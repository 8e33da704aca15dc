// Stand-in for the page listener of android-pdfview (not served by any registry).
package com.joanzapata.pdfview.listener;

public interface OnPageChangeListener {

	/**
	 * page is 1-based; pageCount is the number of pages of the document.
	 */
	void onPageChanged(int page, int pageCount);
}
