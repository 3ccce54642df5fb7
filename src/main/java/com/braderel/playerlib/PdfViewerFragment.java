/*
 * Shows a PDF file one page at a time, as a bitmap in an image view with previous and next
 * buttons. The file path comes from the "filename" fragment argument. onResume opens the file and
 * renders currentPageIndex, and onPause closes the page, renderer and descriptor, so the renderer
 * only lives between resume and pause. onViewCreated wires the views and buttons and picks the
 * start page from the state that onSaveInstanceState wrote. Touch events on the zoom view go to an
 * optional listener, and below Lollipop the PDF methods return early, so no page is rendered.
 */
package com.braderel.playerlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.otaliastudios.zoom.ZoomImageView;

import java.io.File;
import java.io.IOException;

public class PdfViewerFragment extends Fragment {

    /**
     * Static, so every instance of this fragment shares it; each openPdf overwrites it from the
     * arguments.
     */
    private static String currentFileName;

    /**
     * Bundle key under which the open page index is saved and read back in onViewCreated.
     */
    private static final String KEY_CURRENT_PAGE_INDEX = "current_page_index";

    /**
     * Set by openPdf and closed and cleared by closePdf; PdfRenderer allows one open page at a
     * time, so currentPage is closed before another is opened.
     */
    private PdfRenderer pdfRenderer;
    private ParcelFileDescriptor pdfFileDescriptor;
    private PdfRenderer.Page currentPage;

    private ImageView pageImageView;
    private Button previousButton;
    private Button nextButton;
    private ZoomImageView zoomImageView;
    /**
     * The page onResume shows: set from saved state in onViewCreated and updated by each showPage.
     */
    private int currentPageIndex;

    public interface OnTouchListener {
        void onTouch(MotionEvent ev);
    }

    /**
     * While null, touches on the zoom view are not forwarded.
     */
    private OnTouchListener touchListener = null;

    public void setTouchListener(OnTouchListener listener) {
        this.touchListener = listener;
    }

    /**
     * Closes in order page, renderer, descriptor.
     */
    private void closePdf() throws IOException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        if (null != currentPage) {
            currentPage.close();
        }
        // Nothing is open when openPdf failed.
        if (null == pdfRenderer) {
            return;
        }
        pdfRenderer.close();
        // A renderer closed here is not closed again if the next openPdf fails.
        pdfRenderer = null;
        pdfFileDescriptor.close();
    }

    /**
     * Needs a "filename" argument holding a file path; a missing file makes
     * ParcelFileDescriptor.open throw an IOException, which onResume reports.
     */
    private void openPdf(Context context) throws IOException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        currentFileName = getArguments().getString("filename");
        // a page left from before was already closed together with the renderer
        currentPage = null;
        pdfFileDescriptor = ParcelFileDescriptor.open(new File(currentFileName), ParcelFileDescriptor.MODE_READ_ONLY);

        if (null != pdfFileDescriptor) {
            pdfRenderer = new PdfRenderer(pdfFileDescriptor);
        }
    }

    /**
     * An index at or past the page count is ignored and leaves the current page: with 5 pages,
     * index 5 returns at once. Going below 0 is kept off by the previous button, which
     * updateControls disables on page 0.
     */
    private void showPage(int index) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        if (pdfRenderer.getPageCount() <= index) {
            return;
        }

        if (null != currentPage) {
            currentPage.close();
        }

        currentPage = pdfRenderer.openPage(index);
        currentPageIndex = index;

        // The bitmap takes the page's own width and height; ARGB_8888 is the format PdfRenderer
        // renders into.
        Bitmap bitmap = Bitmap.createBitmap(currentPage.getWidth(), currentPage.getHeight(), Bitmap.Config.ARGB_8888);
        currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        pageImageView.setImageBitmap(bitmap);
        updateControls();
    }

    /**
     * Reads the index from the open page, so it must run after showPage has opened one. Example:
     * index 2 of 3 pages enables previous, disables next because 2 + 1 < 3 is false, and passes 3
     * and 3 to page_num for the title.
     */
    private void updateControls() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        int index = currentPage.getIndex();
        int pageCount = pdfRenderer.getPageCount();
        previousButton.setEnabled(0 != index);
        nextButton.setEnabled(index + 1 < pageCount);
        getActivity().setTitle(getString(R.string.page_num, (index + 1), pageCount));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        // The index is written only while a page is open, so onViewCreated falls back to page 0
        // otherwise.
        super.onSaveInstanceState(outState);
        if (null != currentPage) {
            outState.putInt(KEY_CURRENT_PAGE_INDEX, currentPage.getIndex());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // The PDF is reopened on every resume and shows currentPageIndex: the page last shown,
            // or the one set in onViewCreated.
            openPdf(getActivity());
            showPage(currentPageIndex);
        } catch (IOException exception) {
            exception.printStackTrace();
            // On failure the fragment stays without a rendered page; the message goes to a toast
            // and the stack trace to the log.
            Toast.makeText(getActivity(), "Error! " + exception.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPause() {
        try {
            // Errors while closing are only logged, and the pause goes on.
            closePdf();
        } catch (IOException e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        zoomImageView = view.findViewById(R.id.pdfImage);
        // Forwards each touch on the zoom view to touchListener when one is set.
        zoomImageView.setZoomTouchListener(new ZoomImageView.a() {
            @Override
            public void a(MotionEvent event) {
                if (touchListener != null) {
                    touchListener.onTouch(event);
                }
            }
        });

        // Same view id as zoomImageView, so both fields refer to one view.
        pageImageView = view.findViewById(R.id.pdfImage);
        previousButton = view.findViewById(R.id.previous);
        nextButton = view.findViewById(R.id.next);

        previousButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            return;
                        }
                        // Steps one page back from the open page; the button is only enabled when
                        // the open page is not the first.
                        showPage(currentPage.getIndex() - 1);
                    }
                });

        nextButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            return;
                        }
                        showPage(currentPage.getIndex() + 1);
                    }
                });
        // onViewCreated runs before onResume, so this index, 0 or the saved one, is the page shown
        // first.
        currentPageIndex = 0;
        if (savedInstanceState != null) {
            currentPageIndex = savedInstanceState.getInt(KEY_CURRENT_PAGE_INDEX, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching; the fragment manager adds the view to container.
        return inflater.inflate(
                ViewIds.pageLayoutId, container, false);
    }
}
