/*
 * Dialog click listener with five shared instances for kinds 0 to 4; each kind lands in an empty
 * branch, so a click has no effect of its own beyond the dialog's default handling.
 */
package app.listeners;

import android.content.DialogInterface;

public final class MultiConstantClickListener implements DialogInterface.OnClickListener {
    public static final MultiConstantClickListener first = new MultiConstantClickListener(0);
    public static final MultiConstantClickListener second = new MultiConstantClickListener(1);
    public static final MultiConstantClickListener third = new MultiConstantClickListener(2);
    public static final MultiConstantClickListener fourth = new MultiConstantClickListener(3);
    public static final MultiConstantClickListener fifth = new MultiConstantClickListener(4);

    /**
     * Kind 4, and any value above 3 built through the public constructor, reaches the default
     * branch, which is empty like the others.
     */
    public final int kind;

    public MultiConstantClickListener(final int kind) {
        this.kind = kind;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        switch (kind) {
            case 0:
                break;
            case 1:
                break;
            case 2:
                break;
            case 3:
                break;
            default:
                break;
        }
    }
}
