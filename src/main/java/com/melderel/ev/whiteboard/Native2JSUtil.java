/*
 * Turns native whiteboard actions into "javascript:" URLs loaded into the XWalkView passed on each
 * call; each URL calls a function the page must already define. The eagerly created singleton
 * holds no state, so calls can come from any holder of the view.
 */
package com.melderel.ev.whiteboard;

import org.xwalk.core.XWalkView;

/**
 *  这个类提供各类Android调用Js函数的接口
 */
public class Native2JSUtil {
    private static Native2JSUtil instance = new Native2JSUtil();
    private Native2JSUtil(){

    }

    public static Native2JSUtil getInstance(){
        return instance;
    }

    //改变画笔颜色
    public void changePencilColor(XWalkView webView, final PenColorMode penColorMode) {
        // For example, r=255, g=0, b=0 gives changeColor('{"r":255, "g":0, "b":0,"a":1}'): a JSON
        // text in single quotes, with alpha always 1.
        String jsExpression = "'{\"r\":" + penColorMode.getR() + ", \"g\":" + penColorMode.getG() + ", \"b\":" + penColorMode.getB() + ",\"a\":" + 1 + "}'";
        webView.load("javascript:changeColor("+jsExpression+")",null);
    }

    //change line width
    public void changeLineWidth(XWalkView webView, int lineWidth) {
        webView.load("javascript:lineWight("+lineWidth+")",null);
    }


    //change pen-mode to brush
    public void setMode2Pencil(XWalkView webView) {
        webView.load("javascript:pencil('pencil')",null);
    }

    //change pen-mode to nite-pen
    public void setMode2NitePen(XWalkView webView) {
        webView.load("javascript:pencil('nitePen')",null);
    }

    //change pen-mode to eraser
    public void setMode2Eraser(XWalkView webView) {
        webView.load("javascript:eraser()",null);
    }

    //clean whiteboard
    public void cleanWhiteBoard(XWalkView webView) {
        webView.load("javascript:clearProject()",null);
    }

    //start whiteboard
    public void startWhiteBoard(XWalkView webView) {
        webView.load("javascript:startBoard()",null);
    }

    //change white-board background
    public void changeBackground(XWalkView webView, String mode) {
        // mode goes inside single quotes as given; BgSetting passes "white" or "black".
        webView.load("javascript:changeBackground('"+mode+"')",null);
    }
    /**
     * Sends the fixed mode 'img'; BgSetting calls it after an image upload attempt.
     */
    public void changeBackgroundCmd(XWalkView webView) {
        webView.load("javascript:changeBackground('img')",null);
    }

    //undo last operation
    public void undoLastOperation(XWalkView webView) {
        webView.load("javascript:undoLastOperation()",null);
    }


    //disconnect from the whiteboard
    public void quit(XWalkView webView) {
        webView.load("javascript:disconnect()",null);
    }

    //notify js the device is HighDpi
    public void setHighDpiFlag(XWalkView webView) {
        webView.load("javascript:isHighDpiDevice('True')",null);
    }
}
