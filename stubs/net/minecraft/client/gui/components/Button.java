// Stand-in for the game (Minecraft): Button, only the members the mod uses.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Button extends AbstractWidget {
    /**
     * Nothing in this stub ever calls onPress, unlike Minecraft, where clicking the button runs
     * it.
     */
    private final OnPress onPress;
    private final int width;

    private Button(Component message, OnPress onPress, int width) {
        super(message);
        this.onPress = onPress;
        this.width = width;
    }

    public static Builder builder(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    public interface OnPress {
        void onPress(Button button);
    }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int width = 150;

        private Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Button build() {
            return new Button(message, onPress, width);
        }
    }
}
