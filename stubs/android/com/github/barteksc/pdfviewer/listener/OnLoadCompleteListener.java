/*
 * Small stand-in for the PDF viewer library com.github.barteksc.pdfviewer (AndroidPdfViewer, URL-download
 * flavour), written for running this app here. Only the members the app calls.
 */
package com.github.barteksc.pdfviewer.listener;

public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
