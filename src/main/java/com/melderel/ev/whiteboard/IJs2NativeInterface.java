package com.melderel.ev.whiteboard;

/**
 * The listener for the whiteboard page's calls that JS2NativeUtil receives; called on the main
 * thread.
 */
public interface IJs2NativeInterface {
    void showBoard(String from);

    void hideBoard();
}
