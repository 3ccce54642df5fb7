/*
 * Holds integer layout resource ids; PdfViewerFragment inflates pageLayoutId.
 */
package com.braderel.playerlib;

public final class ViewIds {
    public static final int termsLayoutId = 2131558428;
    public static final int pageLayoutId = 2131558431;
    public static final int controlsLayoutId = 2131558432;
}
