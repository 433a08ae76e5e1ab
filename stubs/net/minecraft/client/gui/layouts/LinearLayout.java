// Stand-in for the game (Minecraft): LinearLayout, only the members the mod uses.
package net.minecraft.client.gui.layouts;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;

public class LinearLayout implements LayoutElement {
    private final boolean vertical;
    private final List<LayoutElement> children = new ArrayList<>();
    private final LayoutSettings defaults = new LayoutSettings();
    private int spacing;

    private LinearLayout(boolean vertical) {
        this.vertical = vertical;
    }

    public static LinearLayout vertical() {
        return new LinearLayout(true);
    }

    public static LinearLayout horizontal() {
        return new LinearLayout(false);
    }

    public LinearLayout spacing(int spacing) {
        this.spacing = spacing;
        return this;
    }

    public LayoutSettings defaultCellSetting() {
        return defaults;
    }

    public <T extends LayoutElement> T addChild(T child) {
        children.add(child);
        return child;
    }

    /** Every widget of this layout and of the layouts inside it. */
    public void visitWidgets(Consumer<AbstractWidget> visitor) {
        for (LayoutElement child : children) {
            if (child instanceof AbstractWidget w) visitor.accept(w);
            else if (child instanceof LinearLayout l) l.visitWidgets(visitor);
        }
    }

    /**
     * This body is empty in the stub, unlike Minecraft, where it places each child along the
     * layout; the spacing and default cell settings therefore change nothing.
     */
    public void arrangeElements() {
    }
}
