// Stand-in for Jared Rummler's HtmlBuilder (com.jaredrummler:html-builder 1.0.0, not served by the
// registry): builds an HTML string for Html.fromHtml. Only the members the app calls: font() with
// color/text/close, u() and append(String).
package com.jaredrummler.android.util;

public class HtmlBuilder {
    private final StringBuilder html = new StringBuilder();

    public HtmlBuilder append(String text) {
        html.append(text);
        return this;
    }

    /** Opens an underline tag; Html.fromHtml ends it with the text if nothing closes it. */
    public HtmlBuilder u() {
        return append("<u>");
    }

    /** Starts a font tag: set its attributes, then text(...), then close(). */
    public Font font() {
        return new Font(this);
    }

    @Override
    public String toString() {
        return html.toString();
    }

    public static class Font {
        private final HtmlBuilder builder;

        public Font(HtmlBuilder builder) {
            this.builder = builder;
            builder.append("<font");
        }

        public Font color(int color) {
            builder.append(String.format(" color=\"#%06X\"", 0xFFFFFF & color));
            return this;
        }

        public Font text(String text) {
            builder.append(">").append(text);
            return this;
        }

        public HtmlBuilder close() {
            return builder.append("</font>");
        }
    }
}
