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

/**
 * Stand-in for the PDF view of the android-pdfview library (com.joanzapata.pdfview.PDFView), a
 * renderer that no registry serves. Only the members TaskDetailActivity calls. It draws nothing:
 * load() reads the file, counts its page objects and reports page 1 of that count to the page
 * listener on the main thread. A file that cannot be read or does not start with "%PDF" makes
 * load() throw, on the thread that called it.
 */
public class PDFView extends View {

	/**
	 * A page object, "/Type /Page", but not the page tree "/Type /Pages".
	 */
	private static final Pattern PAGE_OBJECT = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

	public PDFView(Context context) {
		super(context);
	}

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
					if (listener != null) {
						listener.onPageChanged(1, count);
					}
				}
			});
		}
	}
}
