/*
 * Shows the user's photo or video folders, chosen by the intent_type extra, and lets the user add,
 * rename, delete and set a cover picture for each one. The list first shows rows cached in the
 * LitePal FolderInfo table. loadFolders then fetches the server list, writes it back into that
 * table and refreshes the adapter, and each successful add, edit or delete ends by calling
 * loadFolders again. A long press or the row's ll_down button records the target in selectedFolder
 * and selectedFolderId, which the popup actions and the later server calls read. A cover change
 * passes through album pick, crop and upload results before editFolder sends the stored key.
 */
package com.belsano.jiamima.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.belsano.jiamima.R;
import com.belsano.jiamima.adapter.FolderListAdapter;
import com.belsano.jiamima.adapter.base.BaseListAdapter;
import com.belsano.jiamima.data.FolderInfo;
import com.belsano.jiamima.fapplication.PrefKeys;
import com.belsano.jiamima.futil.Base64Utils;
import com.belsano.jiamima.futil.BitmapDecoder;
import com.belsano.jiamima.futil.HttpCallback;
import com.belsano.jiamima.futil.HttpClient;
import com.belsano.jiamima.futil.PermissionConstants;
import com.belsano.jiamima.futil.TokenUtil;
import com.belsano.jiamima.futil.UiUtils;
import com.belsano.jiamima.futil.UrlEncodeUtils;
import com.belsano.jiamima.fview.popup.FolderMenuPopup;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * Relies on mContext, mPreferences, mUserId and the toolbar views from BaseActivityForPrivacy. The
 * fields below carry state from a user action, through its dialog, to the asynchronous server
 * callback that finishes it.
 */
public class PrivacyFolderActivity extends BaseActivityForPrivacy {
    /**
     * Static, so every instance shares these flags. onResume clears only the flag that matches
     * this instance's picType and reloads the list once.
     */
    public static boolean refreshPicFolders = false;
    public static boolean refreshVideoFolders = false;
    private int picType = 0; // 0：photo 1：video
    private ListView folderList;
    private FolderListAdapter folderAdapter;
    /**
     * Still null when initViews builds the adapter with it; onCreate then fills it from the local
     * table and calls setData, and loadFolders later replaces it with the parsed server list.
     */
    private List<FolderInfo> folderInfos;
    /**
     * customDialog is the add/rename dialog. promptDialog is set while a prompt is open and
     * cleared by either of its buttons, so it doubles as the guard that blocks a second prompt.
     */
    private AlertDialog customDialog, promptDialog;
    private View headerView;
    private ImageView advImage;
    private FolderMenuPopup folderPopup;
    private View.OnClickListener popupClickListener;
    /**
     * Set by a long press or the ll_down button before the popup opens. Rename, delete and cover
     * upload all act on this folder: selectedFolderId is the server id, and selectedFolder.getID()
     * is the local table row.
     */
    private FolderInfo selectedFolder;
    private int selectedFolderId;
    /**
     * Holds the current name when a rename starts and the typed text after confirm; addFolder and
     * editFolder send it URL-encoded.
     */
    private String inputFolderName;
    private UploadManager uploadManager;
    /**
     * Read from preferences in onCreate and replaced when fetchUploadToken succeeds, so an upload
     * that starts before that reply uses the cached value, which may be empty.
     */
    private String uploadToken;
    /**
     * Receives the storage key generated in uploadBytes, which editFolder sends as value1 when the
     * key is pic.
     */
    private String uploadedPicUrl;
    /**
     * Path returned by the crop screen; uploadFolderPic decodes it, and the file is deleted after
     * a successful upload.
     */
    private String localPicPath;
    private ProgressDialog uploadProgress = null;
    private boolean scrollToBottom;
    /**
     * Cached LOCK_MODE value. When it is 1, tapping a row shows the lock prompt instead of opening
     * the folder.
     */
    private int lockMode;
    /**
     * Prompt texts from the last folder-list reply (ext1 title, ext content, ext2 button text);
     * they stay null until that reply arrives.
     */
    private String ext1Text, extText, ext2Text;
    /**
     * Cleared the first time the promotional prompt is attempted, so each activity instance tries
     * it at most once.
     */
    private boolean firstLoad = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_folder);

        // A missing extra means 0, the photo list.
        picType = getIntent().getIntExtra("intent_type", 0);
        initViews();
        initListeners();

        // Shows cached folders of this type at once, before the network reply; loadFolders stores
        // pictype on every row it inserts, so those rows match this query later.
        folderInfos = DataSupport.where("pictype = ?", picType + "").find(FolderInfo.class);
        folderAdapter.setData(folderInfos);

        loadFolders();

        // Only the photo list fetches fresh upload tokens; its callback also overwrites
        // uploadToken, which the read just below may set first from older preferences.
        if (picType == 0) {
            fetchUploadToken();
        }
        uploadManager = new UploadManager();
        if (picType == 0) {
            uploadToken = mPreferences.getString(PrefKeys.UPTOKEN_PIC, "");
        } else if (picType == 1) {
            uploadToken = mPreferences.getString(PrefKeys.UPTOKEN_VIDEO, "");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each type's flag is reset before reloading, so one pending request from elsewhere causes
        // exactly one reload.
        if (picType == 0 && refreshPicFolders) {
            refreshPicFolders = false;
            loadFolders();
        } else if (picType == 1 && refreshVideoFolders) {
            refreshVideoFolders = false;
            loadFolders();
        }
    }

    private void initViews() {
        toolbar_iv_right.setImageResource(R.drawable.ico_folder);
        toolbar_iv_right.setVisibility(View.VISIBLE);
        folderList = (ListView) findViewById(R.id.lv_folder);
        // Added as a list header, the view sits at list position 0, which is why the click
        // handlers subtract 1 from the position.
        headerView = LayoutInflater.from(mContext).inflate(R.layout.view_folder_adv, null);
        advImage = (ImageView) headerView.findViewById(R.id.iv_adv);
        folderList.addHeaderView(headerView);
        folderAdapter = new FolderListAdapter(mContext, folderInfos);
        folderList.setAdapter(folderAdapter);
        if (picType == 0) {
            toolbar_title.setText(R.string.tab_pic);
        } else if (picType == 1) {
            toolbar_title.setText(R.string.tab_video);
        }
    }

    private void initListeners() {
        toolbar_iv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFolderDialog(false);
            }
        });
        folderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions count the header as 0. For example, tapping the first folder gives
                // position 1 and index 0, while tapping the header gives -1 and is ignored.
                int itemPosition = position - 1;
                if (itemPosition < 0) {
                    return;
                }

                // Read again on every tap because loadFolders may have stored a new ext5 value.
                // The lock prompt passes an empty url, so its button opens the VIP page.
                lockMode = mPreferences.getInt(PrefKeys.LOCK_MODE, 0);
                if (lockMode == 1) {
                    showPromptDialog(ext1Text, extText, ext2Text, "", 0);
                } else {
                    FolderInfo folderInfo = folderAdapter.getData().get(itemPosition);
                    Intent intent = new Intent();
                    intent.setClass(mContext, PrivacyPicDetailActivity.class);
                    intent.putExtra("intent_title", folderInfo.getFolderName());
                    intent.putExtra("intent_folderid", folderInfo.getFolderID());
                    intent.putExtra("intent_type", picType);
                    // onActivityResult reloads the folder list when this request returns
                    // RESULT_OK.
                    startActivityForResult(intent, 101);
                }
            }
        });
        folderList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Uses the same header offset as a tap. Returning true consumes the long press,
                // including one on the header, so no click follows.
                int itemPosition = position - 1;
                if (itemPosition < 0) {
                    return true;
                }
                selectedFolder = folderAdapter.getData().get(itemPosition);
                selectedFolderId = selectedFolder.getFolderID();
                // The popup is built on the MainTabActivity instance and gets the folder's
                // isDefault flag along with the shared popupClickListener.
                folderPopup = new FolderMenuPopup(MainTabActivity.getInstance(),
                        selectedFolder.getIsDefault(), popupClickListener);
                folderPopup.showAtLocation(view,
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                return true;
            }
        });
        folderAdapter.setOnItemChildClickListener(R.id.ll_down, new BaseListAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(View view, View widget, Integer position, Object model) {
                // This position is already an adapter data index, so no header offset is
                // subtracted.
                selectedFolder = folderAdapter.getData().get(position);
                selectedFolderId = selectedFolder.getFolderID();
                folderPopup = new FolderMenuPopup(MainTabActivity.getInstance(),
                        selectedFolder.getIsDefault(), popupClickListener);
                folderPopup.showAtLocation(widget,
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });

        // Assigned after the listeners above are registered. They read this field only when a row
        // is pressed, by which time initListeners has set it.
        popupClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // dismiss
                if (folderPopup != null) {
                    folderPopup.dismiss();
                }

                switch (view.getId()) {
                    case R.id.ll_folder_pic://设置文件夹封面
                        // A cover needs storage permission. Once granted, the album picker starts
                        // with request 103, and a denial does nothing.
                        Acp.getInstance(mContext).request(new AcpOptions.Builder()
                                .setPermissions(PermissionConstants.STORAGE_PERMISSIONS)
                                .setDeniedMessage(mContext.getString(R.string.denied_msg_storage))
                                .setRationalMessage(mContext.getString(R.string.ration_msg_storage))
                                .build(), new AcpListener() {
                            @Override
                            public void onGranted() {
                                Intent intent = new Intent(mContext, AlbumImageGridActivity.class);
                                startActivityForResult(intent, 103);
                            }

                            @Override
                            public void onDenied(List<String> list) {

                            }

                        });

                        break;
                    case R.id.ll_edit_foldername://修改文件夹名字
                        // Prefills the dialog with the current name; the dialog's confirm then
                        // calls editFolder with key foldername.
                        inputFolderName = selectedFolder.getFolderName();
                        showFolderDialog(true);
                        break;
                    case R.id.ll_folder_delete:
                        // Sends the delete for selectedFolderId at once, with no confirmation
                        // dialog.
                        deleteFolder();
                        break;
                }

            }
        };
    }

    /**
     * 添加文件夹或编辑文件夹
     *
     * @param isEdit true:编辑
     */
    private void showFolderDialog(final boolean isEdit) {
        AlertDialog.Builder builder = UiUtils.createDialogBuilder(mContext);
        View view = LayoutInflater.from(mContext).inflate(R.layout.view_custom_dlg, null);
        builder.setView(view);
        builder.setCancelable(false);

        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        final EditText etValue = (EditText) view.findViewById(R.id.et);
        TextView tvCancel = (TextView) view.findViewById(R.id.tv_cancel);
        final TextView tvConfirm = (TextView) view.findViewById(R.id.tv_confirm);
        // Confirm starts disabled. The watcher enables it only when the text is non-blank after
        // trimming, so three spaces keep it gray.
        tvConfirm.setEnabled(false);
        tvConfirm.setTextColor(getResources().getColor(R.color.text_color_gray));
        etValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s.toString().trim())) {
                    tvConfirm.setEnabled(false);
                    tvConfirm.setTextColor(getResources().getColor(R.color.text_color_gray));
                } else {
                    tvConfirm.setEnabled(true);
                    tvConfirm.setTextColor(getResources().getColor(R.color.main_text_color));
                }
            }
        });
        // In edit mode, setText fires the watcher added above, so a prefilled name enables confirm
        // right away.
        if (isEdit) {
            etValue.setText(inputFolderName);
            etValue.setSelection(etValue.length());
            tvTitle.setText(R.string.update_folder);
            etValue.setHint(R.string.add_folder_hint);
        } else {
            tvTitle.setText(R.string.add_folder);
            etValue.setHint(R.string.add_folder_hint);
        }

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viewParam) {

                // customDialog is assigned before show, so it is set by the time either button can
                // be pressed.
                customDialog.dismiss();
            }
        });

        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viewParam) {
                // The name is sent untrimmed, so leading or trailing spaces reach the server.
                inputFolderName = etValue.getText().toString();
                if (TextUtils.isEmpty(inputFolderName)) {
                    UiUtils.showToast(mContext, R.string.please_input_folder_name);
                } else {
                    customDialog.dismiss();

                    if (isEdit) {
                        editFolder("foldername");
                    } else {
                        addFolder();
                    }
                }
            }
        });
        customDialog = builder.create();
        customDialog.show();
        // Opens the keyboard on the text field as soon as the dialog is shown.
        UiUtils.showKeyboard(etValue);
    }

    private void loadFolders() {
        // Every server call here is signed the same way: a millisecond timestamp plus a token that
        // TokenUtil.sign derives from that timestamp and mUserId.
        long timestamp = new Date().getTime();
        Map<String, String> params = new HashMap<>();
        params.put("timestamp", timestamp + "");
        params.put("userid", mUserId);
        params.put("type", picType + "");
        params.put("token", TokenUtil.sign(timestamp + "", mUserId));
        params.put("versionid" , UiUtils.getVersionName(mContext));
        HttpClient.request(mContext, "DDAXMGetFolderList.ashx", params, new HttpCallback() {
            @Override
            public void onResponse(String response) {
                String des = "";
                // -999 survives only when the body is not parsable JSON, and it marks a connection
                // error. A JSON body without code counts as success because optInt defaults to 1.
                int code = -999;
                String ext3 = "", ext4 = "", ext6 = "";
                try {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        code = jsonObject.optInt("code", 1);
                        des = jsonObject.optString("des");
                        extText = jsonObject.optString("ext");
                        ext1Text = jsonObject.optString("ext1");
                        ext2Text = jsonObject.optString("ext2");
                        ext3 = jsonObject.optString("ext3");
                        ext4 = jsonObject.optString("ext4");
                        if (picType == 0) {
                            // Lock mode is taken only from the photo list's reply; a missing ext5
                            // stores 0.
                            mPreferences.edit().putInt(PrefKeys.LOCK_MODE, jsonObject.optInt("ext5")).commit();
                        }
                        ext6 = jsonObject.optString("ext6");
                        String result = jsonObject.optString("result");

                        folderInfos = JSON.parseArray(result, FolderInfo.class);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (code > 0) {
                        // The first-start tip shows once per stored preference, falling back to
                        // built-in strings when ext3 or ext4 is empty. Its promptType 1 makes
                        // confirm notify MainTabActivity.
                        if (mPreferences.getBoolean(PrefKeys.FIRST_START_TIP, true)) {
                            if (TextUtils.isEmpty(ext3)) {
                                ext3 = mContext.getString(R.string.fist_start_tip_title);
                            }

                            if (TextUtils.isEmpty(ext4)) {
                                ext4 = mContext.getString(R.string.fist_start_tip_content);
                            }
                            showPromptDialog(ext3, ext4, mContext.getString(R.string.fist_start_tip_buttontext), "", 1);
                            mPreferences.edit().putBoolean(PrefKeys.FIRST_START_TIP, false).commit();
                        }

                        // showPromptDialog ignores calls while a prompt is open, so this
                        // promotional prompt does not appear if the first-start tip above is
                        // showing, yet firstLoad is still cleared.
                        if (!TextUtils.isEmpty(extText) && picType == 0 && firstLoad) {
                            firstLoad = false;
                            showPromptDialog(ext1Text, extText, ext2Text, ext6, 0);
                        }
                        // Matches each server folder to a cached row by server folder id. New rows
                        // get this list's picType; existing rows take the local id so update
                        // rewrites the same row. Rows are only inserted or updated here, never
                        // removed.
                        for (FolderInfo folder : folderInfos) {
                            FolderInfo localFolder = DataSupport
                                    .where("folderid = ?", folder.getFolderID() + "").findFirst(FolderInfo.class);

                            if (localFolder == null) {
                                folder.setPicType(picType);
                                folder.save();
                            } else {
                                folder.setID(localFolder.getID());
                                folder.update(localFolder.getID());
                            }
                        }

                        // The adapter must hold the new list before saveSelectedFolderPref runs,
                        // because that method scans the adapter's data.
                        folderAdapter.setData(folderInfos);
                        // Set by addFolder so the newly created folder, appended last, is scrolled
                        // into view once; getCount excludes the header at list position 0, so
                        // getCount itself is the list position of the last folder row.
                        if (scrollToBottom) {
                            scrollToBottom = false;
                            folderList.setSelection(folderAdapter.getCount());
                        }
                        saveSelectedFolderPref();
                    } else if (code == -999) {
                        UiUtils.showToast(mContext, R.string.connct_error);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    private void addFolder() {
        long timestamp = new Date().getTime();
        Map<String, String> params = new HashMap<>();
        params.put("timestamp", timestamp + "");
        params.put("userid", mUserId);
        params.put("type", picType + "");
        // UPTOKEN_ID is stored by fetchUploadToken; the value is empty if no fetch has succeeded
        // yet.
        params.put("uptokenid", mPreferences.getString(PrefKeys.UPTOKEN_ID, ""));
        params.put("foldername", UrlEncodeUtils.encode(inputFolderName));
        params.put("token", TokenUtil.sign(timestamp + "", mUserId));
        HttpClient.request(mContext, "XMAddFolder.ashx", params, new HttpCallback() {
            @Override
            public void onResponse(String response) {
                String des = "";
                int code = -999;
                try {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        code = jsonObject.optInt("code", 1);
                        des = jsonObject.optString("des");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (code > 0) {
                        scrollToBottom = true;
                        loadFolders();
                    } else if (code == -999) {
                        UiUtils.showToast(mContext, R.string.connct_error);
                    }
                    // des is shown after success or failure whenever the server sends one.
                    if (!TextUtils.isEmpty(des)) {
                        UiUtils.showToast(mContext, des);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    private void deleteFolder() {
        long timestamp = new Date().getTime();
        Map<String, String> params = new HashMap<>();
        params.put("timestamp", timestamp + "");
        params.put("userid", mUserId);
        params.put("type", picType + "");
        params.put("folderid", selectedFolderId + "");
        params.put("token", TokenUtil.sign(timestamp + "", mUserId));
        HttpClient.request(mContext, "XMDelFolder.ashx", params, new HttpCallback() {
            @Override
            public void onResponse(String response) {
                try {
                    String des = "";
                    int code = -999;
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        code = jsonObject.optInt("code", 1);
                        des = jsonObject.optString("des");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (code > 0) {
                        // The local row is deleted by its local id, not the server id. This is
                        // needed because the sync in loadFolders never removes cached rows.
                        DataSupport.delete(FolderInfo.class, selectedFolder.getID());
                        loadFolders();
                    } else if (code == -999) {
                        UiUtils.showToast(mContext, R.string.connct_error);
                    } else if (!TextUtils.isEmpty(des)) {
                        // A server refusal is shown in a dialog, not a toast, so the user must
                        // dismiss it.
                        showMessage(des);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void showMessage(String message) {
        AlertDialog.Builder builder = UiUtils.createDialogBuilder(mContext);
        builder.setMessage(message).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void showPromptDialog(String title, String content, String buttonText, final String url, final int promptType) {
        // Only one prompt can be open at a time; later calls return without showing anything until
        // a button clears promptDialog.
        if(promptDialog != null){
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.dialog_translucent);
        View view = LayoutInflater.from(mContext).inflate(R.layout.view_prompt_dlg, null);
        builder.setView(view);
        builder.setCancelable(false);
        promptDialog = builder.create();

        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        TextView tvContent = (TextView) view.findViewById(R.id.tv_content);
        TextView tvConfirm1 = (TextView) view.findViewById(R.id.tv_confirm1);
        ImageView ivClose = (ImageView) view.findViewById(R.id.iv_close);
        LinearLayout llPanel = (LinearLayout) view.findViewById(R.id.ll_prompt_panel);

        ViewGroup.LayoutParams layoutParams = llPanel.getLayoutParams();
        // Multiplying before dividing keeps integer precision: a 1920 by 1080 screen gives a panel
        // 1280 high and 810 wide.
        layoutParams.height = 2 * (UiUtils.getScreenHeight(mContext)) / 3;
        layoutParams.width = 3 * (UiUtils.getScreenWidth(mContext)) / 4;

        tvTitle.setText(title);
        tvContent.setText(content);
        tvConfirm1.setText(buttonText);
        tvConfirm1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viewParam) {
                // Clearing the field lets later prompts open again.
                promptDialog.dismiss();
                promptDialog = null;
                if (promptType == 1) {
                    if (MainTabActivity.getInstance() != null) {
                        MainTabActivity.getInstance().onFirstStartTipConfirmed();
                    }
                } else {
                    Intent intent;
                    // An empty url means the VIP purchase page; the lock prompt always passes an
                    // empty url.
                    if (!TextUtils.isEmpty(url)) {//跳转到活动详情页
                        intent = new Intent(mContext, WebViewActivity.class);
                        intent.putExtra("intent_url", url);
                    } else {//跳转到购买VIP页面
                        intent = new Intent(mContext, VIPCenterFragmentActivty.class);
                        intent.putExtra("intent_buy_type", 2);
                    }
                    startActivity(intent);
                }
            }
        });
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promptDialog.dismiss();
                promptDialog = null;
            }
        });
        promptDialog.show();
    }

    private void editFolder(final String key) {
        long timestamp = new Date().getTime();
        Map<String, String> params = new HashMap<>();
        params.put("timestamp", timestamp + "");
        params.put("userid", mUserId);
        params.put("type", picType + "");
        params.put("folderid", selectedFolderId + "");
        params.put("key", key);

        // Both callers pass string literals, and equal literals are the same interned object, so
        // this reference comparison picks the branch. Any other key sends no value1.
        if (key == "foldername") {
            params.put("value1", UrlEncodeUtils.encode(inputFolderName));
        } else if (key == "pic") {
            params.put("value1", uploadedPicUrl);
        }

        params.put("token", TokenUtil.sign(timestamp + "", mUserId));
        HttpClient.request(mContext, "XMEditFolder.ashx", params, new HttpCallback() {
            @Override
            public void onResponse(String response) {
                String des = "";
                int code = -999;
                try {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        code = jsonObject.optInt("code", 1);
                        des = jsonObject.optString("des");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Success reloads the list so a new name or cover shows; des is toasted
                    // afterwards whenever present.
                    if (code > 0) {
                        loadFolders();
                    } else if (code == -999) {
                        UiUtils.showToast(mContext, R.string.connct_error);
                    }
                    if (!TextUtils.isEmpty(des)) {
                        UiUtils.showToast(mContext, des);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void fetchUploadToken() {
        long timestamp = new Date().getTime();
        Map<String, String> params = new HashMap<>();
        params.put("userid", mUserId);
        params.put("timestamp", timestamp + "");
        params.put("token", TokenUtil.sign(timestamp + "", mUserId));
        HttpClient.request(mContext, "DDXMGetToken.ashx", params, new HttpCallback() {
            @Override
            public void onResponse(String response) {
                try {
                    // A missing or non-object result makes getJSONObject throw, which the catch
                    // absorbs, leaving the stored tokens unchanged.
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.optInt("code", 1);
                    if (code > 0) {
                        JSONObject resultObject = jsonObject.getJSONObject("result");
                        String uptokenPic = resultObject.optString("UpTokenPic");
                        String uptokenVideo = resultObject.optString("UpTokenVideo");
                        String uptokenID = resultObject.optString("UpTokenID");

                        SharedPreferences.Editor editor = mPreferences.edit();
                        // Both upload tokens are stored after convertUpToken, while the id is
                        // stored as received and later sent by addFolder.
                        editor.putString(PrefKeys.UPTOKEN_PIC, TokenUtil.convertUpToken(uptokenPic));
                        editor.putString(PrefKeys.UPTOKEN_VIDEO, TokenUtil.convertUpToken(uptokenVideo));
                        editor.putString(PrefKeys.UPTOKEN_ID, uptokenID);
                        editor.commit();

                        //更新token值
                        if (picType == 0) {
                            uploadToken = mPreferences.getString(PrefKeys.UPTOKEN_PIC, "");
                        } else if (picType == 1) {
                            uploadToken = mPreferences.getString(PrefKeys.UPTOKEN_VIDEO, "");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void uploadFolderPic() {
        uploadProgress = UiUtils.showProgress(
                mContext,
                getResources().getString(R.string.upload_folder_pic), false);
        // Decoding and compressing run off the main thread; the progress dialog is dismissed from
        // the upload completion handler, or here when the picture can't be decoded.
        new Thread(new Runnable() {

            @Override
            public void run() {
                // A null bitmap means the path could not be decoded, so the upload is abandoned
                // after dismissing the progress dialog.
                Bitmap bitmap = BitmapDecoder.decodeFile(localPicPath);
                byte[] imgArray;
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                if (bitmap == null) {
                    UiUtils.dismissProgress(uploadProgress);
                    return;
                }
                // Re-encodes as JPEG at quality 60 whatever the source format.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 60, stream);
                imgArray = stream.toByteArray();
                // The bytes uploaded are the Base64 text of the JPEG, not the raw JPEG.
                byte[] imgBase64 = Base64Utils.encode(imgArray);
                uploadBytes(imgBase64);
            }
        }).start();
    }

    private void uploadBytes(byte[] data) {
        // Builds the object key from the DD. prefix, a unique id and the .jpg suffix; this key,
        // not a URL, becomes uploadedPicUrl.
        String key = "DD." + UiUtils.createUniqueId() + ".jpg";
        uploadManager.put(data, key, uploadToken, new UpCompletionHandler() {

            @Override
            public void complete(String key, ResponseInfo info, JSONObject response) {
                // The progress dialog closes whether the upload succeeded or failed.
                UiUtils.dismissProgress(uploadProgress);

                // On failure nothing else happens: the folder is not edited and the cropped file
                // is kept.
                if (info.isOK()) {
                    uploadedPicUrl = key;

                    editFolder("pic");

                    // The cropped file is removed only after a successful upload and after the
                    // edit request is sent.
                    File fileTemp = new File(localPicPath);
                    fileTemp.delete();
                }
            }
        }, null);
    }

    private void saveSelectedFolderPref() {
        // Keeps the stored pic_ or video_ folder choice valid against the current list.
        int selectedFolderID = 0;
        String selectedFolderName = "";

        int defaultFolderID = 0;
        String defaultFolderName = "";

        if (picType == 0) {
            selectedFolderID = mPreferences.getInt("pic_folderid", 0);
        } else if (picType == 1) {
            selectedFolderID = mPreferences.getInt("video_folderid", 0);
        }

        // Stops at the stored id. Until then it remembers the last folder seen with isDefault 1,
        // so a default listed after a match is never read.
        boolean found = false;
        for (FolderInfo folder : folderAdapter.getData()) {
            if (folder.getFolderID() == selectedFolderID) {
                selectedFolderName = folder.getFolderName();
                found = true;
                break;
            }

            if (folder.getIsDefault() == 1) {
                defaultFolderID = folder.getFolderID();
                defaultFolderName = folder.getFolderName();
            }
        }

        // Example: stored id 7 is absent and the list is [3 default, 5], so id 3 and its name are
        // saved. With no default folder, 0 and an empty name are saved.
        if (!found) {
            selectedFolderID = defaultFolderID;
            selectedFolderName = defaultFolderName;
        }

        SharedPreferences.Editor editor = mPreferences.edit();
        if (picType == 0) {
            editor.putInt("pic_folderid", selectedFolderID);
            editor.putString("pic_foldername", selectedFolderName);
        } else if (picType == 1) {
            editor.putInt("video_folderid", selectedFolderID);
            editor.putString("video_foldername", selectedFolderName);
        }
        editor.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Canceled or failed results are ignored for all three requests.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 101:
                    loadFolders();
                    break;
                case 103:
                    // The album's intent_image string becomes the crop screen's input path,
                    // continuing the cover flow with request 107.
                    if (data != null && data.getExtras() != null) {
                        String picUri = data.getExtras().getString("intent_image");
                        Intent intent = new Intent(mContext, ImageFilterCropActivity.class);
                        intent.putExtra("intent_path", picUri);
                        startActivityForResult(intent, 107);
                    }
                    break;
                case 107:
                    if (data != null && data.getExtras() != null) {
                        // The cropped file path feeds uploadFolderPic, which ends in editFolder
                        // with key pic.
                        localPicPath = data.getExtras().getString("intent_path");
                        uploadFolderPic();
                    }
                    break;
            }
        }
    }
}
