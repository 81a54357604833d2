package com.meltaren.canall.net;

/**
 * A tabbed view script: each page is a tab, named by its "title".
 */
public class ScriptTabbedView extends ScriptXmlView {
}
