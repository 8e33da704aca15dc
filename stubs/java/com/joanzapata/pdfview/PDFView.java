// Stand-in for android-pdfview's PDF view (not served by any registry): draws nothing; load() counts the file's pages and reports page 1 of them to the page listener, and throws on a file that is no PDF.
package com.joanzapata.pdfview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.joanzapata.pdfview.listener.OnPageChangeListener;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {

	/**
	 * A page object, "/Type /Page", but not the page tree "/Type /Pages".
	 */
	private static final Pattern PAGE_OBJECT = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

	public PDFView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Configurator fromFile(File file) {
		return new Configurator(file);
	}

	public class Configurator {

		private final File mFile;
		private OnPageChangeListener mOnPageChangeListener;

		private Configurator(File file) {
			mFile = file;
		}

		/**
		 * Nothing is drawn here, so the minimap setting changes nothing.
		 */
		public Configurator showMinimap(boolean showMinimap) {
			return this;
		}

		/**
		 * Nothing is drawn here, so the swipe setting changes nothing.
		 */
		public Configurator enableSwipe(boolean enableSwipe) {
			return this;
		}

		public Configurator onPageChange(OnPageChangeListener onPageChangeListener) {
			mOnPageChangeListener = onPageChangeListener;
			return this;
		}

		public void load() {
			String content;
			try {
				content = new String(Files.readAllBytes(mFile.toPath()), StandardCharsets.ISO_8859_1);
			} catch (IOException e) {
				throw new RuntimeException("cannot read " + mFile, e);
			}
			if (!content.startsWith("%PDF")) {
				throw new RuntimeException("not a PDF file: " + mFile);
			}
			int pageCount = 0;
			Matcher matcher = PAGE_OBJECT.matcher(content);
			while (matcher.find()) {
				pageCount++;
			}
			final int count = pageCount;
			final OnPageChangeListener listener = mOnPageChangeListener;
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onPageChanged(1, count);
				}
			});
		}
	}
}
