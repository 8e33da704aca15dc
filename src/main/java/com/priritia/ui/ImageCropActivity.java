/*
 * Shows the image at the file path passed as the "imageUri" extra in a crop view locked to a
 * square frame, and returns the user's crop to the caller. Confirming crops the bitmap, stores it
 * through MediaStore and returns the resulting content URI string under "imagePath" with result
 * 101. Cancelling returns 102. Every path finishes the activity, and where no result is set the
 * caller receives the default cancelled result.
 */
package com.priritia.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.edmodo.cropper.CropImageView;
import com.priritia.R;

public class ImageCropActivity extends Activity {
    private CropImageView originalImage;
    private Button cancelCrop,doneCrop;
    Bitmap croppedImage;
    private TextView tv_title;
    private Button btn_back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_image_crop);

        tv_title=(TextView)findViewById(R.id.tv_title);
        tv_title.setText("头像切割");

        btn_back=(Button)findViewById(R.id.btn_back);
        btn_back.setVisibility(View.VISIBLE);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageCropActivity.this.finish();
            }
        });

        originalImage=(CropImageView) findViewById(R.id.CropImageView);
        String imagePath = getIntent().getStringExtra("imageUri");
        Uri.parse(imagePath);
        //获取图片显示并切割
        Bitmap bm = BitmapFactory.decodeFile(imagePath);
        // If the file cannot be decoded, the crop buttons get no listeners, so only the back
        // button works.
        if(bm != null){
            originalImage.setImageBitmap(bm);
            //裁剪框固定为1:1的宽高比
            originalImage.setAspectRatio(60, 60);
            // Equal width and height terms make the crop frame square, and with the fixed ratio
            // on, resizing keeps it square.
            originalImage.setFixedAspectRatio(true);


            doneCrop=(Button)findViewById(R.id.crop_done_button);
            doneCrop.setOnClickListener(new View.OnClickListener() {
                //完成后先切割图片，再通过intent返回切割好的头像路径
                @Override
                public void onClick(View view) {
                    //获得图片
                    if(originalImage!=null){
                        try {
                            // A failed crop leaves croppedImage null, so the check below also
                            // shows its failure message before the activity finishes.
                            croppedImage = originalImage.getCroppedImage();
                        }catch(Exception e){
                            Toast.makeText(ImageCropActivity.this, "出错啦，选取范围过大,请调整截取的头像大小再重试!", Toast.LENGTH_SHORT).show();
                        }

                    }else{
                        Toast.makeText(ImageCropActivity.this, "获取相册图片失败，请重试!", Toast.LENGTH_SHORT).show();
                    }

                    //保存croppedImage并返回其路径
                    if(croppedImage!=null){
                        try {
                            Intent intent = new Intent();
                            // insertImage writes the bitmap into the shared image store and
                            // returns its URI as a string, or null if storing failed. That string,
                            // not a file path, is what goes back under "imagePath".
                            String imagePath = MediaStore.Images.Media.insertImage(getContentResolver(), croppedImage, "tempAvatarImageBitmap", "current");
                            intent.putExtra("imagePath", imagePath);
                            setResult(101,intent);
                        }catch(Exception e){
                            Toast.makeText(ImageCropActivity.this, "截取头像失败，请调整截取范围重试!", Toast.LENGTH_SHORT).show();
                        }
                    }else {
                        Toast.makeText(ImageCropActivity.this, "截取头像失败，请重试!", Toast.LENGTH_SHORT).show();
                    }
                    //关闭当前Activity
                    ImageCropActivity.this.finish();
                }
            });

            cancelCrop=(Button)findViewById(R.id.crop_cancel_button);
            cancelCrop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent=new Intent();
                    // The empty intent still signals cancellation through result 102, which the
                    // caller can tell apart from the default cancelled result sent by the back
                    // button.
                    setResult(102,intent);
                    ImageCropActivity.this.finish();
                }
            });
        }else{
            Toast.makeText(ImageCropActivity.this, "未能获取到图片，请重试", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Dropping the background drawable on destroy releases the view's reference to it.
        // System.gc only requests a collection.
        findViewById(R.id.CropImageView).setBackgroundResource(0);
        System.gc();
    }
}
