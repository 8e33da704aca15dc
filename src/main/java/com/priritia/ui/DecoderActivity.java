/*
 * Scans QR codes through a camera view, decodes each one from Base64 into a JSON object, and
 * routes its fields by the mode read from the launching intent. In register mode a "register" code
 * opens RegisterActivity for a result with request 1000, and onActivityResult passes that outcome
 * back to the caller with result 901. In any other mode the fields go straight back with result
 * 903. The isProcessingData flag gates onQRCodeRead so that only one scan is handled at a time,
 * and only dismissing an error dialog clears it. The camera preview runs only between onResume and
 * onPause.
 */
package com.priritia.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.Base64;
import android.widget.Toast;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.priritia.R;

import org.json.JSONException;
import org.json.JSONObject;

public class DecoderActivity extends Activity implements QRCodeReaderView.OnQRCodeReadListener {

    private QRCodeReaderView mydecoderview;
    //以下变量防止解析二维码多次重复
    private boolean isProcessingData;

    private boolean isRegister = false;
    private boolean isModify = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_decoder);

        isProcessingData=false;

        mydecoderview = (QRCodeReaderView) findViewById(R.id.qrdecoderview);

        mydecoderview.setOnQRCodeReadListener(this);

        Intent intent = getIntent();
        // Register mode applies only when isRegister is true and isModify is false. A missing
        // "register" extra counts as true.
        isRegister = intent.getBooleanExtra("register", true);
        isModify = intent.getBooleanExtra("isModify", false);
    }

    /**
     * Turns a class code into a display name: the first character is a level digit from 0 to 3
     * that picks the prefix, the character at index 1 is skipped, and the rest is the class
     * number. For example "1-3" gives level 1 and index 3, so "小三", and "2-12" gives "中十二". A
     * level outside 0 to 3 returns null. A non-numeric part throws NumberFormatException, which
     * the IllegalArgumentException handler in onQRCodeRead catches.
     */
    private static String getClassName(String className) {
        String realClassName = null;
        int classLevel = Integer.parseInt(className.substring(0, 1));
        int classIndex = Integer.parseInt(className.substring(2, className.length()));

        String tempString = getClassIndexString(classIndex);

        switch (classLevel) {
            case 0:
                realClassName = String.format("托%s", tempString);
                break;
            case 1:
                realClassName = String.format("小%s", tempString);
                break;
            case 2:
                realClassName = String.format("中%s", tempString);
                break;
            case 3:
                realClassName = String.format("大%s", tempString);
                break;
            default:
                break;
        }

        return realClassName;
    }

    /**
     * Maps class numbers 1 to 20 to their Chinese numerals. Any other number, including 0 or a
     * negative, gives "未知" rather than null.
     */
    private static String getClassIndexString(int index) {
        String tempString = null;
        switch (index) {
            case 1:
                tempString = "一";
                break;
            case 2:
                tempString = "二";
                break;
            case 3:
                tempString = "三";
                break;
            case 4:
                tempString = "四";
                break;
            case 5:
                tempString = "五";
                break;
            case 6:
                tempString = "六";
                break;
            case 7:
                tempString = "七";
                break;
            case 8:
                tempString = "八";
                break;
            case 9:
                tempString = "九";
                break;
            case 10:
                tempString = "十";
                break;
            case 11:
                tempString = "十一";
                break;
            case 12:
                tempString = "十二";
                break;
            case 13:
                tempString = "十三";
                break;
            case 14:
                tempString = "十四";
                break;
            case 15:
                tempString = "十五";
                break;
            case 16:
                tempString = "十六";
                break;
            case 17:
                tempString = "十七";
                break;
            case 18:
                tempString = "十八";
                break;
            case 19:
                tempString = "十九";
                break;
            case 20:
                tempString = "二十";
                break;
            default:
                tempString = "未知";
                break;
        }
        return tempString;
    }

    @Override
    public void onQRCodeRead(String text, PointF[] points) {
        //二维码识别结果，中文是base64加密输出,需要解密
        if (isProcessingData)
            return;
        // The flag is set before any parsing, so frames read while this one is handled, or while
        // an error dialog is open, are dropped. On success it stays set, because the activity
        // either finishes or hands off to RegisterActivity.
        isProcessingData = true;
        try {
            // Base64.decode throws IllegalArgumentException on malformed input, which lands in the
            // outer handler.
            byte[] info = Base64.decode(text, Base64.DEFAULT);
            String infoString = new String(info);

            try {
                // JSONObject.get throws JSONException when a key is missing, so all five keys must
                // be present, even in modes that never look at type.
                JSONObject obj = new JSONObject(infoString);
                String type = (String) obj.get("type");
                String userType = (String) obj.get("userType");
                String userDataTable = (String) obj.get("userDataTable");
                String className = (String) obj.get("class");
                String VIP = (String) obj.get("VIP");

                if (isRegister && !isModify) {
                    if (type.equals("register")) {
                        Intent intent = new Intent();
                        intent.putExtra("userType", userType);
                        intent.putExtra("userDataTable", userDataTable);
                        intent.putExtra("className", getClassName(className));
                        intent.putExtra("VIP",VIP);
                        intent.setClass(DecoderActivity.this, RegisterActivity.class);
                        startActivityForResult(intent,1000);
                    } else {
                        // Only a register code registers: any other is refused as one that reads wrong.
                        throw new JSONException("not a register code");
                    }
                } else {
                    // Modify or non-register mode skips the type check and returns the fields to
                    // the caller with result 903.
                    Intent intent = new Intent();
                    intent.putExtra("userType", userType);
                    intent.putExtra("userDataTable", userDataTable);
                    intent.putExtra("className", getClassName(className));
                    intent.putExtra("VIP",VIP);
                    setResult(903, intent);
                    DecoderActivity.this.finish();
                }

            } catch (JSONException e) {
                // The scanner stays blocked until the user confirms this dialog, so the error is
                // seen before the next scan is accepted.
                new AlertDialog.Builder(DecoderActivity.this)
                        .setTitle("扫描的二维码解析有误，请点击确定后重试")
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                isProcessingData = false;
                            }
                        }).show();
            }
        } catch (IllegalArgumentException e) {
            // Reached for bad Base64 and also for a malformed class code, since the
            // NumberFormatException from getClassName is an IllegalArgumentException.
            new AlertDialog.Builder(DecoderActivity.this)
                    .setTitle("扫描的二维码解析有误，请点击确定后重试")
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            isProcessingData = false;
                        }
                    }).show();
        }
    }

    //注册界面返回后，将注册结果传回上一界面
    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data){
        super.onActivityResult(requestCode,resultCode,data);
        // Only the registration launched with request 1000 and returning code 1001 is relayed.
        // Both "success" and "fail" go back under result 901, with the phone number added only on
        // success. Any other result value leaves this activity open.
        if(requestCode == 1000 && resultCode == 1001){
            Intent intent=new Intent();
            String result_value=data.getStringExtra("result");

            if(result_value.equals("success")) {
                String phoneNumber = data.getStringExtra("phoneNumber");
                intent.putExtra("result",result_value);
                intent.putExtra("phoneNumber",phoneNumber);
                setResult(901, intent);
                DecoderActivity.this.finish();
            }
            if(result_value.equals("fail")){
                intent.putExtra("result",result_value);
                setResult(901,intent);
                DecoderActivity.this.finish();
            }
        }
    }

    @Override
    public void cameraNotFound() {
        Toast.makeText(DecoderActivity.this, "未能获取摄像头，请重试或检查您的硬件!", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void QRCodeNotFoundOnCamImage() {
        Toast.makeText(DecoderActivity.this, "未检测到二维码！", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The preview starts here and stops in onPause, so the camera runs only while the activity
        // is in the foreground.
        mydecoderview.getCameraManager().startPreview();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mydecoderview.getCameraManager().stopPreview();
    }
}
