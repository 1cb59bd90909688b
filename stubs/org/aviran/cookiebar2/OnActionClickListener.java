package org.aviran.cookiebar2;

/**
 * Stand-in for the banner library, which no registry serves: called when the banner's action is
 * pressed.
 */
public interface OnActionClickListener {
    void onClick();
}
