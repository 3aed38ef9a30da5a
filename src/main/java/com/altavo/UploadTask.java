/*
 * Uploads an image with form fields, or the form fields alone, through the Retrofit API, and shows
 * a progress dialog while the call runs. execute either scales the image or uses the given path,
 * then enqueues a multipart upload or a plain parameter request. Every callback outcome stores a
 * response string and calls onResult. onResult closes the dialog and passes the string to the
 * calling activity.
 */
package com.altavo;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UploadTask {
    Context context;
    ProgressDialogHelper progressDialog;
    String response="";
    String fileName, url, extra;
    ArrayList params;

    /**
     * The second argument is stored in url and used as the source image path; the third is stored
     * in fileName and used as the scaling target and the multipart file name.
     */
    public UploadTask(Context context, String fileName, String imagePath, ArrayList params, String extra){
        this.url=fileName;
        this.fileName=imagePath;
        this.params=params;
        this.extra=extra;
        this.context=context;
    }

    public void execute(){
        progressDialog=new ProgressDialogHelper(context, false,AppUtils.translate("Loading", "LBL_LOADING_TXT"));
        // Exceptions from showing the dialog are ignored, so the upload still goes ahead.
        try {
            progressDialog.show();
        }catch (Exception e){

        }
        String filePath=this.url;
        // An empty extra means the image is scaled to 1024x1024 first; otherwise the path in url
        // is sent unchanged.
        if(TextUtils.isEmpty(this.extra)){
            filePath = AppUtils.saveScaledImage(this.url, 1024,1024,fileName);
        }
        // No image file to send: post the parameters only
        if(filePath.equals("")){
            HashMap param = new HashMap<>();
            String urlString = "";
            // Each params element is a String[] of key then value; a repeated key keeps its last
            // value.
            for (int i = 0; i < params.size(); i++) {
                String[] row = (String[]) params.get(i);
                param.put(row[0], row[1]);
                urlString += (urlString.equals("")? "?" : "&") + row[0] + "=" + row[1];
            }
            Call call = RestClient.getApi().getResponse(param);
            call.enqueue(new Callback(){
                @Override
                public void onResponse(Call call, Response response) {
                    if(response.isSuccessful()){
                        // A successful body is serialized back to JSON; non-success responses and
                        // failures store "" instead, and each outcome calls onResult.
                        UploadTask.this.response = RestClient.getGson().toJson(response.body());
                        UploadTask.this.onResult();

                    }else{
                        UploadTask.this.response = "";
                        UploadTask.this.onResult();
                    }
                }
                @Override
                public void onFailure(Call call, Throwable t) {
                    UploadTask.this.response = "";
                    UploadTask.this.onResult();
                }
            });
            // Stops here so the parameter-only request does not also send a multipart upload.
            return;
        }

        File file = new File(filePath);
        // The file is sent as the form part named "vImage".
        MultipartBody.Part photo = MultipartBody.Part.createFormData("vImage", fileName, RequestBody.create(MediaType.get("multipart/form-data"), file));
        HashMap<String, RequestBody> param = new HashMap<>();
        for (int i = 0; i < params.size(); i++) {
            String[] row = (String[]) params.get(i);
            // Each value goes as its own text/plain part under its key.
            param.put(row[0], RequestBody.create(MediaType.get("text/plain"), row[1]));
        }
        Call call = RestClient.getApi().uploadData(photo, param);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                UploadTask.this.response = "";
                UploadTask.this.onResult();

            }

            @Override
            public void onResponse(Call call, Response response) {
                if(response.isSuccessful()){
                    UploadTask.this.response = RestClient.getGson().toJson(response.body());
                    UploadTask.this.onResult();

                }else{
                    UploadTask.this.response = "";
                    UploadTask.this.onResult();
                }
            }
        });
    }

    /**
     * Runs on every outcome. Only these three activity types get the result, and only
     * AltaVoActivity also receives extra.
     */
    public void onResult(){
        // Exceptions from dismissing are ignored, so the result is still delivered.
        try {
            if(progressDialog!=null){
                progressDialog.dismiss();
            }
        }catch (Exception e){

        }
        if(context instanceof MyProfileActivity){
            ((MyProfileActivity)context).onImageUploadResult(this.response);
        }
        else if(context instanceof AltaVoActivity){
            ((AltaVoActivity)context).onImageUploadResult(this.response, this.extra);
        }
        else if(context instanceof UploadDocActivity){
            ((UploadDocActivity)context).onDocumentUploadResult(this.response);
        }

    }
}
