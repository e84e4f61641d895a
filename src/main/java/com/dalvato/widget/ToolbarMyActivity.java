package com.dalvato.widget;

/**
 * A MyActivity whose menu items stay in the toolbar: its host prepares its menu even while it is
 * not the current page.
 */
public abstract class ToolbarMyActivity extends MyActivity {
}
