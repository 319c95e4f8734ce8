/*
 * Expanded or collapsed flag that widgets share so a parent can pass its state down.
 */
package com.briravo.clarityn.widgets;

public interface Expandable {

    boolean isExpanded();
    void setExpanded(boolean expanded);
    void toggle();
}
