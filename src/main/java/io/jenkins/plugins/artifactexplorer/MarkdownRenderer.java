/*
 * Decides by extension whether a path is Markdown and turns Markdown text into HTML in two steps:
 * the shared parser builds a node tree, then the shared renderer writes it out with the escaping
 * and URL rules set on it.
 */
package io.jenkins.plugins.artifactexplorer;

import java.util.Locale;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

/**
 * Renders Markdown artifacts for the preview panel. The HTML is put into a Jenkins page, so raw HTML
 * in the source is escaped and unsafe link URLs such as {@code javascript:} are sanitized.
 */
public final class MarkdownRenderer {

    // Both are immutable and thread-safe, so one instance serves every request.
    private static final Parser PARSER = Parser.builder().build();

    private static final HtmlRenderer RENDERER = HtmlRenderer.builder().escapeHtml(true).sanitizeUrls(true).build();

    private MarkdownRenderer() {}

    /** Whether the path names a Markdown file: {@code .md} or {@code .markdown}, in any case. */
    public static boolean isMarkdownPath(String path) {
        // Locale.ROOT keeps lowercasing the same whatever the default locale, so doc.MD always
        // matches; a null path throws NullPointerException here.
        String lower = path.toLowerCase(Locale.ROOT);
        return lower.endsWith(".md") || lower.endsWith(".markdown");
    }

    /** Renders Markdown source to safe HTML. */
    public static String render(String markdown) {
        return RENDERER.render(PARSER.parse(markdown));
    }
}
