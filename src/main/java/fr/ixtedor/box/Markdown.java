/*
 * Converts Markdown text into a complete HTML page with embedded CSS, in a single pass over its
 * lines. Block state carries from line to line: whether a code fence, an unordered list or an
 * ordered list is open, plus a buffer for the current paragraph. Every block element flushes the
 * paragraph first, and a list closes as soon as a line is not an item of its kind. Inline
 * formatting runs after HTML escaping, so the only tags in the output are the ones generated here.
 */
package fr.ixtedor.box;

import android.text.TextUtils;

/** Rendu minimaliste sans dependance : titres, listes, citations, code, liens. */
final class Markdown {
    private Markdown() {}

    static String toHtml(String markdown) {
        StringBuilder html = new StringBuilder();
        html.append("<!doctype html><html><meta charset=\"utf-8\">");
        html.append("<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">");
        html.append("<style>body{font-family:sans-serif;line-height:1.6;padding:12px 16px;"
                + "color:#202124;word-wrap:break-word}"
                + "code,pre{background:#f1f4f8;border-radius:6px;padding:2px 5px;font-family:monospace}"
                + "pre{padding:10px;white-space:pre-wrap}blockquote{border-left:4px solid #fdba74;"
                + "margin:0;padding:2px 12px;color:#5f6368}a{color:#c2410c}h1,h2,h3{line-height:1.25}"
                + "</style><body>");

        // Normalises CRLF. The limit of -1 keeps trailing empty strings, so trailing blank lines
        // still flush the paragraph.
        String[] lines = markdown.replace("\r\n", "\n").split("\n", -1);
        StringBuilder paragraph = new StringBuilder();
        boolean code = false;
        boolean list = false;
        boolean ordered = false;

        for (String line : lines) {
            // A fence closes the paragraph and any open list before toggling code, so a pre block
            // never sits inside a list. Any text after the backticks is dropped.
            if (line.trim().startsWith("```")) {
                flush(html, paragraph);
                if (list) { html.append("</ul>"); list = false; }
                if (ordered) { html.append("</ol>"); ordered = false; }
                html.append(code ? "</pre>" : "<pre>");
                code = !code;
                continue;
            }
            if (code) {
                // Code lines are escaped but get no inline formatting, and their newline is kept
                // for the pre block.
                html.append(TextUtils.htmlEncode(line)).append('\n');
                continue;
            }

            String trimmed = line.trim();
            // Both flags are computed before the branches, so a list closes before the block that
            // follows it is written.
            boolean item = trimmed.matches("^[-*+]\\s+.*");
            boolean numbered = trimmed.matches("^\\d+[.)]\\s+.*");
            if (!item && list) { html.append("</ul>"); list = false; }
            if (!numbered && ordered) { html.append("</ol>"); ordered = false; }

            if (trimmed.isEmpty()) {
                flush(html, paragraph);
            } else if (trimmed.matches("^#{1,6}\\s+.*")) {
                flush(html, paragraph);
                // The level is the number of leading # characters, followed by a space or a tab.
                // Example: "### Notes" gives 3, which produces <h3>Notes</h3>.
                int level = trimmed.length() - trimmed.replaceFirst("^#+", "").length();
                html.append("<h").append(level).append('>')
                        .append(inline(trimmed.substring(level + 1)))
                        .append("</h").append(level).append('>');
            } else if (item) {
                flush(html, paragraph);
                if (!list) { html.append("<ul>"); list = true; }
                html.append("<li>").append(inline(trimmed.replaceFirst("^[-*+]\\s+", ""))).append("</li>");
            } else if (numbered) {
                flush(html, paragraph);
                if (!ordered) { html.append("<ol>"); ordered = true; }
                html.append("<li>").append(inline(trimmed.replaceFirst("^\\d+[.)]\\s+", "")))
                        .append("</li>");
            } else if (trimmed.startsWith(">")) {
                flush(html, paragraph);
                html.append("<blockquote>")
                        .append(inline(trimmed.substring(1).trim()))
                        .append("</blockquote>");
            } else if (trimmed.matches("^(-{3,}|\\*{3,})$")) {
                flush(html, paragraph);
                html.append("<hr>");
            } else {
                // Consecutive text lines join into one paragraph, separated by <br>. A blank line
                // or any block element ends the paragraph.
                if (paragraph.length() > 0) paragraph.append("<br>");
                paragraph.append(inline(trimmed));
            }
        }
        // Closes whatever is still open at the end, including a code fence that was never
        // terminated.
        flush(html, paragraph);
        if (list) html.append("</ul>");
        if (ordered) html.append("</ol>");
        if (code) html.append("</pre>");
        html.append("</body></html>");
        return html.toString();
    }

    private static void flush(StringBuilder html, StringBuilder paragraph) {
        if (paragraph.length() == 0) return;
        html.append("<p>").append(paragraph).append("</p>");
        paragraph.setLength(0);
    }

    private static String inline(String text) {
        // Escaping happens before the patterns run, so they see &amp;-style entities. Code spans
        // are replaced first, then bold, then italics. Only https links become anchors. Example:
        // "**a** *b*" gives "<strong>a</strong> <em>b</em>".
        String out = TextUtils.htmlEncode(text);
        out = out.replaceAll("`([^`]+)`", "<code>$1</code>");
        out = out.replaceAll("\\*\\*([^*]+)\\*\\*", "<strong>$1</strong>");
        out = out.replaceAll("__([^_]+)__", "<strong>$1</strong>");
        // The lookarounds reject an asterisk that follows a word character or another asterisk, so
        // "a*b*c" stays plain text.
        out = out.replaceAll("(?<![*\\w])\\*([^*]+)\\*(?!\\*)", "<em>$1</em>");
        out = out.replaceAll("\\[([^\\]]+)\\]\\((https://[^)\\s]+)\\)", "<a href=\"$2\">$1</a>");
        return out;
    }
}
