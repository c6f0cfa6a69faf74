/*
 * Builds a popup with white, black and upload buttons for the whiteboard background, and turns a
 * picked image into an uploaded background. White and black call Native2JSUtil.changeBackground on
 * the XWalkView given to the constructor. Upload starts a gallery pick through the static Activity
 * saved by the constructor, and the static methods that handle the result use that same Activity.
 * getBitmapFormUri reads an image twice, first for its size and then subsampled toward 480x800.
 * compressImage then lowers the JPEG quality until the data is 100 KB or less in whole kilobytes.
 * saveAvatar uploads the result in the background and then tells the page to use the image
 * background.
 */
package com.melderel.ev.whiteboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melderel.ev.App;
import com.melderel.ev.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.xwalk.core.XWalkView;

public class BgSetting extends Activity {
    /**
     * Results of the gallery pick and of the crop come back to the Activity's result handler
     * tagged with these two codes.
     */
    static final int REQUEST_CODE_FROM_GALLERY = 100;
    static final int REQUEST_CODE_CLIP_DONE = 101;

    /**
     * Set by every constructor and read by all the static methods, so the most recently built
     * BgSetting decides which Activity starts the picks and receives their results.
     */
    private static Activity context= null;
    /**
     * 上下文
     */
    private Context mContext;
    /**
     * 对话框
     */
    private PopupWindow mDialog;
    private View mRootView;
    private LinearLayout whiteButton;
    private LinearLayout blackButton;
    private LinearLayout uploadButton;
    /**
     * 父控件
     */
    private View mParentView;


    private XWalkView mWvWhiteBoard;

    /**
     * The Context must be an Activity, since it is cast to one here; the popup is built
     * immediately.
     */
    public BgSetting(Context context,XWalkView mWvWhiteBoard) {
        mContext = context;
        this.mWvWhiteBoard=mWvWhiteBoard;
        this.context=(Activity)context;
        initDialog();
    }

    /**
     * 初始化对话框
     */
    private void initDialog() {
        mRootView = LayoutInflater.from(mContext).inflate(R.layout.bg_property,null);

        whiteButton = mRootView.findViewById(R.id.white_button);
        blackButton = mRootView.findViewById(R.id.black_button);
        uploadButton = mRootView.findViewById(R.id.upload_button);
        TextView whiteText = mRootView.findViewById(R.id.white_tv);
        TextView blackText = mRootView.findViewById(R.id.black_tv);
        TextView uploadText = mRootView.findViewById(R.id.upload_tv);

        // Smaller labels when App.isEnVersion() is true: 10 instead of 14, in setTextSize's
        // default sp units.
        whiteText.setTextSize(App.isEnVersion() ? 10 : 14);
        blackText.setTextSize(App.isEnVersion() ? 10 : 14);
        uploadText.setTextSize(App.isEnVersion() ? 10 : 14);

        mDialog = new PopupWindow(mRootView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable is given together with outside touchability, so touches outside
        // the popup reach the interceptor below as ACTION_OUTSIDE, which dismisses it.
        mDialog.setBackgroundDrawable(new BitmapDrawable());
        mDialog.setOutsideTouchable(true);
        mDialog.setFocusable(true);
        mDialog.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (MotionEvent.ACTION_OUTSIDE == motionEvent.getAction()) {
                    mDialog.dismiss();
                    return true;
                }
                return false;
            }
        });

        setListener();
    }

    private void setListener() {
        whiteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Native2JSUtil.getInstance().changeBackground(mWvWhiteBoard,"white");
            }
        });

        blackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Native2JSUtil.getInstance().changeBackground(mWvWhiteBoard,"black");
            }
        });
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_PICK, null);
                intent.setDataAndType(  MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                // The popup closes right after the pick starts; the chosen image comes back under
                // REQUEST_CODE_FROM_GALLERY.
                context.startActivityForResult(intent, REQUEST_CODE_FROM_GALLERY);
                mDialog.dismiss();
            }
        });
    }

    /**
     * Asks an activity that handles the crop action to crop the image and return the bitmap in its
     * result (return-data true), under REQUEST_CODE_CLIP_DONE. It relies on the static Activity
     * having been set.
     */
    public static void clipPhoto(Uri data) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(data, "image/*");
        intent.putExtra("return-data", true);
        context.startActivityForResult(intent, REQUEST_CODE_CLIP_DONE);
    }

    /**
     * Decoding and compression run on the calling thread; only the upload runs in the AsyncTask.
     * If the decoded bitmap is null, nothing happens. Exceptions from the upload are swallowed
     * into a null name, and onPostExecute still sends changeBackgroundCmd whenever wv is not null.
     */
    public static void saveAvatar(final Intent data, final XWalkView wv) throws IOException {
        final Bitmap bitmap= getBitmapFormUri(context,data.getData());
        if (bitmap != null) {
            new AsyncTask<Void, Object, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    String imgMD5Name = null;
                    try {
                        imgMD5Name  = UploadBgUtils.uploadAvatar(bitmap);
                    } catch (Exception e) {
                    }
                    return imgMD5Name;
                }
                @Override
                protected void onPostExecute(String imgMD5Name) {
                    if (imgMD5Name == null || imgMD5Name.contains("failure")) {
                        Handler hand = new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                            }
                        };
                    }
                    if(wv!=null) {
                        Native2JSUtil.getInstance().changeBackgroundCmd(wv);
                    }
                }
            }.execute();
        }
    }

    /**
     * setParentView must be called first, because the popup drops down from mParentView, shifted
     * 160 dp left and 150 dp up. At density 2 that is 320 px left and 300 px up.
     */
    public void show() {
        if (mDialog == null) {
            initDialog();
        }
        if (!mDialog.isShowing()) {
            int offsetX = dpToPx(160);
            int offsetY = dpToPx(150);
            mDialog.showAsDropDown(mParentView, -offsetX, -offsetY);
        }
    }

    /**
     * Assumes mDialog is not null, which holds once the constructor has run.
     */
    public boolean isShowing() {
        return mDialog.isShowing();
    }

    public void dismiss() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }


    /**
     * 设置父控件
     *
     * @param parentView 必须设置
     */
    public void setParentView(View parentView) {
        mParentView = parentView;
    }

    /**
     * dp转换px
     */
    public int dpToPx(int dp) {
        // For example, 160 dp at density 2 gives Math.round(160 * 2) = 320 px.
        return Math.round(dp * ( mContext.getResources().getDisplayMetrics().density));
    }

    /**
     * Returns null for a null uri, or when decoding throws IOException.
     */
    public static Bitmap compressImageFile(Uri uri) {
        Bitmap compressedBitmap = null;
        try {
            // 质量压缩
            if (uri != null) {
                compressedBitmap = BgSetting.getBitmapFormUri(context, uri);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return compressedBitmap;
    }

    /**
     * 处理图片
     *
     * @param ac           用于读取图片的Activity
     * @param uri          图片URI
     * @return
     * @throws IOException
     */
    public static Bitmap getBitmapFormUri(Activity ac, Uri uri) throws FileNotFoundException, IOException {
        // This first pass decodes only the bounds and allocates no pixels. If the stream cannot be
        // decoded, outWidth and outHeight stay -1 and the method returns null.
        InputStream input = ac.getContentResolver().openInputStream(uri);
        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
        onlyBoundsOptions.inJustDecodeBounds = true;
        onlyBoundsOptions.inDither = true;//optional
        onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
        BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
        input.close();
        int originalWidth = onlyBoundsOptions.outWidth;
        int originalHeight = onlyBoundsOptions.outHeight;
        if ((originalWidth == -1) || (originalHeight == -1))
            return null;
        float hh = 800f;//这里设置高度为800f
        float ww = 480f;//这里设置宽度为480f
        //缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
        int scaleRatio = 1;//be=1表示不缩放
        // Only the longer side is tested, and a square image counts as wide. For example,
        // 1920x1080 gives (int)(1920/480) = 4, so inSampleSize is 4.
        if (originalWidth >= originalHeight && originalWidth > ww) {//如果宽度大的话根据宽度固定大小缩放
            scaleRatio = (int) (originalWidth / ww);
        } else if (originalWidth < originalHeight && originalHeight > hh) {//如果高度高的话根据高度固定大小缩放
            // A tall image is scaled by its height. For example, 1080x2400 gives (int)(2400/800) =
            // 3.
            scaleRatio = (int) (originalHeight / hh);
        }
        if (scaleRatio <= 0)//be=1表示不缩放
            scaleRatio = 1;
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inSampleSize = scaleRatio;
        bitmapOptions.inDither = true;//optional
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
        // The stream is opened again, because the bounds pass has already consumed the first one.
        input = ac.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
        input.close();

        return compressImage(bitmap);//再进行质量压缩
    }

    /**
     * 质量压缩
     */
    public static Bitmap compressImage(Bitmap image) {

        // The first encode at quality 100 is what the loop tests. Because options drops only after
        // each compress, the first pass in the loop encodes at 100 again, then at 90, 80 and so
        // on. For example, data of 350 KB is re-encoded until it is 100 KB or less.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);//质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
        int options = 100;
        //循环判断如果压缩后图片是否大于100kb,大于继续压缩
        while (baos.toByteArray().length / 1024 > 100) {
            //重置baos即清空baos
            baos.reset();
            //这里压缩options%，把压缩后的数据存放到baos中
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);
            options -= 10;//每次都减少10
        }
        // The bitmap passed in is recycled here, so callers must not use it afterwards; the result
        // is a new bitmap decoded from the JPEG bytes.
        image.recycle();

        //把压缩后的数据baos存放到ByteArrayInputStream中
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
        //把ByteArrayInputStream数据生成图片

        return BitmapFactory.decodeStream(isBm, null, null);
    }
}
