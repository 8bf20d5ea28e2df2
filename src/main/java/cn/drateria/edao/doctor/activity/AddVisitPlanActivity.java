/*
 * Screen for creating or editing a visit plan: a title plus a list of content items, each edited
 * in its own row. With a "model" extra, getData loads the plan's existing items; without it the
 * plan starts empty and the add button appends blank rows. commit saves the title first when it is
 * new or has changed, then updata copies each row's text into the matching list entry. addContent
 * then posts the entries one at a time, and each request's onFinish starts the next. When the run
 * reaches the last entry, the title model is returned with RESULT_OK. The list and the children of
 * the parent layout must stay in the same order, because updata pairs them by index.
 */
package cn.drateria.edao.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.application.ParentActivity;
import cn.drateria.edao.doctor.model.VisitPlanModel;
import cn.drateria.edao.doctor.model.VisitPlanTitleModel;

import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.RequestInfo;
import com.google.gson.reflect.TypeToken;
import com.nigel.library.constants.BaseSimpleConstants;
import com.nigel.library.util.LogUtil;
import com.nigel.library.util.ScreenManager;
import com.nigel.library.util.ToolsUtil;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AddVisitPlanActivity extends ParentActivity implements View.OnClickListener {


    private LinearLayout parent;

    /**
     * Kept parallel to the children of parent: every add, load and delete changes both at the same
     * position.
     */
    private ArrayList<VisitPlanModel> list = new ArrayList<VisitPlanModel>();
    /**
     * Never changed, so only the first page of items is requested.
     */
    private int page = 1;
    private boolean isChange = false;
    private VisitPlanTitleModel titleModel;
    private EditText titleEdit;
    private Intent intent;
    /**
     * The title as loaded. commit compares against it to decide whether the title must be saved
     * again.
     */
    private String fristTitle = "";
    /**
     * Number of entries in the current save run. goCount is the index of the next entry; setting
     * goCount to overCount stops the chain.
     */
    private int overCount = 0;
    private int goCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_visitplan);
        intent = getIntent();
        titleModel = intent.getParcelableExtra("model");


        initTop(this);
        getCommitBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commit();
            }
        });
        titleEdit = (EditText) findViewById(R.id.add_visitplan_title);
        titleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                LogUtil.error("hasFocus:" + hasFocus);
            }
        });
        parent = (LinearLayout) findViewById(R.id.add_visitplan_parent);
        findViewById(R.id.add_visitplan_add).setOnClickListener(this);

        if (titleModel != null) {
            isChange = true;
            fristTitle = titleModel.getType();
            titleEdit.setText(titleModel.getType());
            getData();
        } else {
            isChange = false;
        }

    }

    /**
     * The add button is the only view registered here. It appends a blank model and its row
     * together so the indexes stay aligned.
     */
    @Override
    public void onClick(View v) {
        VisitPlanModel model = new VisitPlanModel();
        list.add(model);
        parent.addView(newView(model));
    }

    private void commit() {
        String title = titleEdit.getEditableText().toString();
        // A new plan saves its title with no uuid, since titleModel is null here. An edit re-saves
        // the title only if its text changed; otherwise it goes straight to saving the items.
        if (!isChange) {// add
            LogUtil.error("1");
            addTitle(titleModel == null ? null : titleModel.getUuid());
        } else {// modify
            if (!title.equals(fristTitle)) {
                LogUtil.error("2");
                addTitle(titleModel.getUuid());
            } else {
                LogUtil.error("3");
                updata();
            }
        }


    }

    private void updata() {
        // addTitle's onStart may already have shown the dialog, so it is shown here only if it is
        // not visible.
        if (!spotsDialog.isShowing()) {
            spotsDialog.show();
        }
        for (int i = 0, count = parent.getChildCount(); i < count; ++i) {
            View itemView = parent.getChildAt(i);
            EditText contentEdit = (EditText) itemView.findViewById(R.id.add_plan_content);
            // Any empty row aborts the whole save before a request is sent, and the dialog is
            // closed.
            if (TextUtils.isEmpty(contentEdit.getEditableText())) {
                spotsDialog.cancel();
                ToolsUtil.makeToast(this, "请完善内容");
                return;
            } else {
                // Relies on row i and list entry i being the same item.
                list.get(i).setContent(contentEdit.getEditableText().toString());
            }
        }

        overCount = list.size();
        goCount = 0;
        if (overCount > 0) {
            addContent();
        }

        // Request callbacks arrive later, so this test passes right away only when there are no
        // entries or every entry was skipped without a request. For example, with 3 saved and
        // unchanged entries, the recursion in addContent raises goCount to 3 and the screen
        // finishes here. Otherwise the onFinish in addContent finishes it.
        if (overCount - goCount == 0) {
            spotsDialog.cancel();
            finishThis(titleModel);
        }
    }

    /**
     * Saves the title text. A non-empty uuid updates the existing plan title; otherwise a new one
     * is created.
     */
    private void addTitle(String uuid) {
        final String title = titleEdit.getEditableText().toString();
        if (TextUtils.isEmpty(title)) {
            ToolsUtil.makeToast(this, "标题不能为空");
        } else {
            RequestInfo info = new RequestInfo();
            info.url = "https://api.example:3000/iface/token/task/type/save";
            info.params.put("type", title);
            if (!TextUtils.isEmpty(uuid)) {
                info.params.put("uuid", uuid);
            }
            info.headers.put("token", mainApplication.getAccount().getToken());

            httpTools.post(info, new HttpCallback() {
                public void onError(Exception e) {
                    spotsDialog.cancel();
                    LogUtil.error("onError:" + e.getMessage());
                };

                public void onCancelled() {
                };

                public void onLoading(long count, long current) {
                };

                public void onResult(String results) {
                    LogUtil.error("onResult:" + results);
                    try {
                        String[] contents = parseJsonContent(results);
                        if (BaseSimpleConstants.isOK(contents[0])) {

                            // For a new plan, the second response element is taken as the new
                            // plan's uuid, which addContent later sends as infoId.
                            if (titleModel == null) {
                                titleModel = new VisitPlanTitleModel();
                                titleModel.setUuid(contents[1]);
                            }
                            titleModel.setType(title);
                            // With no items the screen finishes at once; otherwise the items are
                            // saved under the now-known title uuid.
                            if (list.size() == 0) {
                                finishThis(titleModel);
                                spotsDialog.cancel();
                            } else {
                                updata();
                            }
                        } else {
                            spotsDialog.cancel();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                };

                public void onFinish() {

                };

                public void onStart() {
                    spotsDialog.show();
                };
            });
        }

    }

    /**
     * Must be called with goCount < overCount. An entry is skipped when it already has a uuid and
     * its isChange flag is false, and skipping recurses straight to the next index. Otherwise one
     * save request is sent.
     */
    private void addContent() {
        final VisitPlanModel model = list.get(goCount);
        if (model.getUuid() != null && !model.isChange()) {
            // unchanged saved item: skip it and move on to the next one
            goCount++;
            if (goCount < overCount) {
                addContent();
            }
        } else {
            RequestInfo info = new RequestInfo();
            info.url = "https://api.example:3000/iface/token/task/type/detail/save";
            LogUtil.error(titleModel.getUuid() + ";" + model.getTaskTime() + ";" + model.getContent());
            // Every item is saved under the title's uuid, so titleModel must already be saved.
            info.params.put("infoId", titleModel.getUuid());
            info.params.put("content", model.getContent());
            // A stored uuid makes the request update that item instead of creating another one.
            if (!TextUtils.isEmpty(model.getUuid())) {
                info.params.put("uuid", model.getUuid());
                LogUtil.error("model.getUuid():" + model.getUuid());
            }
            info.headers.put("token", mainApplication.getAccount().getToken());

            httpTools.post(info, new HttpCallback() {
                public void onError(Exception e) {
                    LogUtil.error("onError:" + e.getMessage());
                    spotsDialog.cancel();
                    goCount = overCount;
                };

                public void onCancelled() {
                };

                public void onLoading(long count, long current) {
                };

                public void onResult(String results) {
                    LogUtil.error("pos:" + goCount + ";onResult:" + results);
                    try {
                        String[] contents = parseJsonContent(results);
                        if (BaseSimpleConstants.isOK(contents[0])) {
                            // Keeping the returned uuid means a later save run skips this item
                            // unless its text is edited again.
                            model.setUuid(contents[1]);
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // a failed save ends the run: onFinish then passes overCount and the screen stays open
                    spotsDialog.cancel();
                    goCount = overCount;
                };

                public void onFinish() {
                    // Moves the chain forward one entry and starts the next request. Reaching
                    // exactly overCount ends the run and returns the result.
                    goCount++;
                    if (goCount < overCount) {
                        addContent();
                    }
                    if (goCount == overCount) {
                        spotsDialog.cancel();
                        finishThis(titleModel);
                    }
                };

                public void onStart() {

                };
            });
        }
    }


    /**
     * Loads the plan's items from page 1 only. The second response element is a JSON object whose
     * "result" array is parsed with Gson into VisitPlanModel entries. These are appended to list
     * and to the rows in the same order.
     */
    private void getData() {
        RequestInfo info = new RequestInfo();
        info.url = "https://api.example:3000/iface/token/task/type/detail";
        info.params.put("page", "" + page);
        info.params.put("infoId", titleModel.getUuid());
        info.headers.put("token", mainApplication.getAccount().getToken());

        httpTools.post(info, new HttpCallback() {
            public void onError(Exception e) {
                LogUtil.error("onError:" + e.getMessage());
            };

            public void onCancelled() {
            };

            public void onLoading(long count, long current) {
            };

            public void onResult(String results) {
                LogUtil.error("ssss onResult:" + results);
                try {
                    String[] content = parseJsonContent(results);
                    if (BaseSimpleConstants.isOK(content[0])) {
                        JSONObject result = new JSONObject(content[1]);
                        Type type = new TypeToken<List<VisitPlanModel>>() {}.getType();
                        String json = result.getString("result");
                        ArrayList<VisitPlanModel> models = gson.fromJson(json, type);
                        list.addAll(models);
                        for (int i = 0; i < models.size(); i++) {
                            LogUtil.error("visitPlanModels.id" + models.get(i).getUuid());
                            parent.addView(newView(models.get(i)));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            };

            public void onFinish() {
                spotsDialog.cancel();
            };

            public void onStart() {
                spotsDialog.show();
            };
        });


    }

    /**
     * Items without a uuid were never saved, so no request is sent for them. The row and list
     * entry are already removed by the caller, whatever the server answers.
     */
    private void deleteContent(String uuid) {
        if (!TextUtils.isEmpty(uuid)) {
            RequestInfo info = new RequestInfo();
            info.url = "https://api.example:3000/iface/token/task/type/detail/delete";
            info.params.put("uuid", uuid);
            info.headers.put("token", mainApplication.getAccount().getToken());
            httpTools.post(info, new HttpCallback() {
                public void onError(Exception e) {
                    LogUtil.error("onError:" + e.getMessage());
                };

                public void onCancelled() {
                };

                public void onLoading(long count, long current) {
                };

                public void onResult(String results) {
                    LogUtil.error("onResult:" + results);
                    try {
                        String[] contents = parseJsonContent(results);
                        if (BaseSimpleConstants.isOK(contents[0])) {
                            ToolsUtil.makeToast(AddVisitPlanActivity.this, "删除成功");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                };

                public void onFinish() {
                    spotsDialog.cancel();
                };

                public void onStart() {
                    spotsDialog.show();
                };
            });

        }

    }

    /**
     * Builds one editable row bound to the given model. The watcher is attached before the stored
     * content is set, so filling the row fires it with equal text, which leaves the flag
     * unchanged.
     */
    private View newView(final VisitPlanModel visitPlanModel) {
        final View view = getLayoutInflater().inflate(R.layout.view_add_plan_item, null);

        EditText contentEdit = (EditText) view.findViewById(R.id.add_plan_content);
        contentEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Entries with no stored content are marked unchanged. New entries have no uuid,
                // so addContent posts them anyway. Saved entries become changed once the text
                // differs from their stored content.
                if (TextUtils.isEmpty(visitPlanModel.getContent())) {
                    visitPlanModel.setIsChange(false);
                } else if (visitPlanModel.getContent().equals(s.toString())) {

                } else {
                    visitPlanModel.setIsChange(true);
                }
            }
        });
        if (!TextUtils.isEmpty(visitPlanModel.getContent())) {
            contentEdit.setText(visitPlanModel.getContent());
        }
        view.findViewById(R.id.add_plan_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row and the list entry are removed together to keep their indexes aligned.
                parent.removeView(view);
                if (visitPlanModel != null && !TextUtils.isEmpty(visitPlanModel.getUuid())) {
                    deleteContent(visitPlanModel.getUuid());
                }
                list.remove(visitPlanModel);
            }
        });
        return view;
    }

    /**
     * The launching intent is reused as the result, with its "model" extra replaced by the saved
     * title model, which carries the uuid and type.
     */
    private void finishThis(VisitPlanTitleModel titleModel) {
        intent.putExtra("model", titleModel);
        setResult(RESULT_OK, intent);
        ScreenManager.getScreenManager().popActivity(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page tracking starts here and ends in onPause under the same class name.
        MobclickAgent.onPageStart(ToolsUtil.getClassName(getClass()));
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(ToolsUtil.getClassName(getClass()));
        MobclickAgent.onPause(this);
    }

}
