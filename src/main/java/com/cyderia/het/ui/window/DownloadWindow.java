/*
 * Shows a full-screen popup that downloads an APK from a URL into the external cache, shows bytes
 * and percentage in a ProgressView, and starts the system installer once the file is complete.
 * Each show creates and runs a new DownloadTask. Its background loop checks a cancel flag that the
 * dismiss listener sets, so closing the popup stops the download. The task's finish flag decides
 * whether the partial file is deleted and whether dismissal reports a cancellation.
 */
package com.cyderia.het.ui.window;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.cyderia.het.R;
import com.cyderia.het.ui.view.ProgressView;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class DownloadWindow extends PopupWindow implements View.OnClickListener{

    private Context context;
    private String url;

    private ProgressView progressView;
    private TextView tipView;

    private DownloadTask downloadTask;

    public DownloadWindow(Context context, final String url){
        this.context = context;
        this.url = url;

        View view = LayoutInflater.from(context).inflate(R.layout.window_download, null);
        progressView = view.findViewById(R.id.progress_view);
        tipView = view.findViewById(R.id.tip_view);
        // The button only dismisses; cancelling happens in the dismiss listener, so any way of
        // dismissing cancels the task.
        view.findViewById(R.id.operation_button).setOnClickListener(this);

        // 内容视图
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT); // 设置宽度
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT); // 设置高度
        setFocusable(true); // 获取焦点

        setBackgroundDrawable(new BitmapDrawable());
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                // Cancelling only sets a flag, and the background thread stops at its next chunk.
                // After a successful download isFinish is true, so the dismiss in onPostExecute
                // shows no toast.
                downloadTask.cancel();

                if (!downloadTask.isFinish()) {
                    Toast.makeText(context, "更新已取消", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void show(View parent){
        // An AsyncTask runs only once, so each show starts a new download.
        downloadTask = new DownloadTask();
        downloadTask.execute(url);

        showAtLocation(parent, Gravity.CENTER, 0, 0);
    }

    @Override
    public void onClick(View view) {
        dismiss();
    }

    private class DownloadTask extends AsyncTask<String, Integer, String>{

        /**
         * isCancel is set from the popup, and isFinish by doInBackground once every byte is
         * written and flushed.
         */
        private boolean isCancel;
        private boolean isFinish;

        @Override
        protected void onPreExecute() {
            progressView.setProgress(0);
            tipView.setText("正在连接");
        }

        @Override
        protected String doInBackground(String... strings) {
            String apkPath = null;

            if (strings.length == 0){
                return null;
            }

            String path = strings[0];

            // A millisecond timestamp names each file, so repeated downloads use new paths; the
            // exists check handles a clash.
            apkPath = context.getExternalCacheDir() + "/" + System.currentTimeMillis() + ".apk";
            File file = new File(apkPath);
            if (file.exists()){
                file.delete();
            }

            try{
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

            InputStream is = null;
            OutputStream os = null;

            try{
                URL url = new URL(path);
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                connection.setRequestMethod("GET");
                connection.setDoInput(true);
                connection.setConnectTimeout(20 * 1000);
                connection.setReadTimeout(20 * 1000);
                int resCode = connection.getResponseCode();
                // Any status other than 200 skips the copy and returns null, which onPostExecute
                // shows as a failure.
                if (resCode == HttpURLConnection.HTTP_OK){
                    is = connection.getInputStream();
                    os = new FileOutputStream(file);

                    int total = connection.getContentLength();
                    int current = 0;

                    byte[] buffer = new byte[1024];
                    int byteLen = 0;
                    while ((byteLen = is.read(buffer)) > 0) {
                        // Checked once per 1024-byte chunk. Returning here still runs the finally
                        // block, which closes both streams and deletes the partial file because
                        // isFinish is still false.
                        if (isCancel) {
                            return null;
                        }

                        os.write(buffer, 0, byteLen);
                        current += byteLen;
                        publishProgress(current, total);
                    }

                    os.flush();

                    // Set only after the whole body is written and flushed; the finally block
                    // keeps the file only when this is true.
                    isFinish = true;

                    return apkPath;
                }
            }catch (MalformedURLException e){
                e.printStackTrace();
            }catch (ProtocolException e){
                e.printStackTrace();
            }catch (IOException e){
                e.printStackTrace();
            }finally {
                closeSilence(is);
                closeSilence(os);

                // Deletes the file on every other path, including non-200 responses and
                // exceptions, so only complete downloads stay in the cache.
                if (!isFinish) {
                    file.delete();
                }
            }

            return null;
        }

        private void closeSilence(Closeable closeable){
            if (closeable != null){
                try {
                    closeable.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            if (values.length == 2){
                int current = values[0];
                int total = values[1];

                tipView.setText(formatSize(current) + " / " + formatSize(total));

                // The long multiplication avoids int overflow above about 21 MB: 30,000,000 * 100
                // exceeds the int range, while 30,000,000 * 100L / 60,000,000 = 50.
                int percentage = (int) (current * 100L / total);
                progressView.setProgress(percentage);
            }
        }

        @Override
        protected void onPostExecute(String path) {
            if (path != null) {
                // The authority must match a FileProvider declared for this app that covers the
                // external cache directory, or getUriForFile throws on N and later.
                install("het", path);
                dismiss();
            } else if (!isCancel) {
                tipView.setText("下载失败");
            }
        }

        private void install(String authority, String filePath){

            Log.e(getClass().getName(), "apk path : " + filePath);

            File apkfile = new File(filePath);
            Intent localIntent = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK lets the install screen start from a context that may not be an activity.
            localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // From N a plain file URI cannot be passed to another app, so a content URI with read
            // permission granted is used instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                //判断版本是否在7.0以上
                Uri apkUri = FileProvider.getUriForFile(context, authority, apkfile);
                localIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                localIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");

            } else {
                localIntent.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");
            }

            context.startActivity(localIntent);
        }

        public void cancel() {
            isCancel = true;
        }

        public boolean isFinish() {
            return isFinish;
        }

        private String formatSize(int size) {
            if (size < 1024) {
                return "1K";
            } else if (size < 1024 * 1024) {
                // Integer division truncates: 500,000 bytes gives 488K and 3,000,000 gives 2M.
                return size / 1024 + "K";
            } else {
                return size / 1024 / 1024 + "M";
            }
        }
    }
}
