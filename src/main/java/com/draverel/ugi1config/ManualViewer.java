/*
 * Shows a PDF manual bundled with the app in a frameless dialog fragment, using the PDFView
 * library. onCreateView inflates the layout, finds the PDFView and starts loading the asset. The
 * library then calls back loadComplete, which logs the document's metadata, or onPageError, which
 * shows a toast for a page that cannot be loaded. Both callbacks use state set up in onCreateView.
 */
package com.draverel.ugi1config;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.shockwave.pdfium.PdfDocument;

/**
 * The fragment is its own load and page-error listener, so the two callbacks below come only from
 * the load started in onCreateView.
 */
public class ManualViewer extends DialogFragment
        implements OnLoadCompleteListener, OnPageErrorListener {

    protected View mRootView;

    private static final String TAG = ManualViewer.class.getSimpleName();
    public final String getTAG() {
        return TAG;
    }

    private PDFView pdfView;

    public ManualViewer() {
        Log.d(TAG, "New Manual Viewer View");
    }

    public static ManualViewer newInstance() {
        return new ManualViewer();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_FRAME draws the dialog without its frame, and the Holo light theme supplies the
        // background.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.manual_viewer_view, container, false);

        pdfView = mRootView.findViewById(R.id.pdfView);

        // The asset name must match a file in the app's assets folder. Nothing renders until
        // load() ends the builder chain.
        pdfView.fromAsset("manual_103.pdf")
                .defaultPage(0)
                .enableAnnotationRendering(true)
                .onLoad(this)
                .scrollHandle(new DefaultScrollHandle(this.getContext()))
                .spacing(10) // in dp
                .onPageError(this)
                .load();

        return mRootView;
    }

    @Override
    public void loadComplete(int nbPages) {
        // This reads pdfView, which onCreateView must already have set. The page count passed in
        // is not used.
        PdfDocument.Meta meta = pdfView.getDocumentMeta();
        Log.i(TAG, "title = " + meta.getTitle());
        Log.i(TAG, "author = " + meta.getAuthor());
        Log.i(TAG, "subject = " + meta.getSubject());
        Log.i(TAG, "keywords = " + meta.getKeywords());
        Log.i(TAG, "creator = " + meta.getCreator());
        Log.i(TAG, "producer = " + meta.getProducer());
        Log.i(TAG, "creationDate = " + meta.getCreationDate());
        Log.i(TAG, "modDate = " + meta.getModDate());

    }

    @Override
    public void onPageError(int page, Throwable t) {
        Toast.makeText(this.getContext(), "Error. Cannot load page " + page, Toast.LENGTH_SHORT).show();
    }
}
