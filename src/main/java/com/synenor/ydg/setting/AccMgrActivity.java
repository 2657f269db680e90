/*
 * Lists accounts and lets the user switch between browsing and editing them. loadDataToUI builds a
 * DataListAdapter over the cache's accounts in their implicit order. editMode, flipped by
 * switchBtn, controls how each row looks and whether tapping a row opens AccEditActivity with that
 * account's name. In edit mode each row has a toggle icon that reveals its delete button; the
 * adapter lets only one row be revealed at a time and remembers it by view and by account name so
 * that getView can restore the state. Pressing delete removes the account from the cache and from
 * Config, then removes the row without reloading the list.
 */
package com.synenor.ydg.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.synenor.cache.CacheManager;
import com.synenor.store.Account;
import com.synenor.store.Config;
import com.synenor.utils.BtnRef;
import com.synenor.utils.YDGUtils;
import com.synenor.ydg.R;
import com.synenor.ydg.TransferRecordOrEditBillActivity;
import com.dravevex.adapter.CustomerListAdapter;
import com.dravevex.utils.AndroidUtils;
import com.dravevex.utils.OpResult;

import java.util.List;

/**
 * 账户管理界面
 */
public class AccMgrActivity extends Activity {
    /**
     * False at start, which is browse mode. The adapter reads it in getView and handleItemClick,
     * so the rows are invalidated after each change.
     */
    protected boolean editMode;
    /**
     * Row layout passed to every adapter that loadDataToUI creates; onCreate sets it before the
     * first load.
     */
    private int listViewItemLayoutID;
    protected ListView dataListView;
    protected Button switchBtn;
    /**
     * Replaced by a new instance on each load, so any toggle state kept in the adapter is dropped
     * along with the old list.
     */
    protected DataListAdapter datalistdapter;

    // 加载账户列表
    protected void loadDataToUI() {
        // A fresh adapter over the current cache contents, so changes made in AccEditActivity
        // appear whenever loadDataToUI runs again.
        datalistdapter = new DataListAdapter(this, listViewItemLayoutID,
                CacheManager.accCache.getAllAccountByImplicityOrder());
        dataListView.setAdapter(datalistdapter);
    }

    // 删除账户
    protected void doDelete(Object item) {
        // item is the Account that getView stored as the delete button's tag.
        Account acc = (Account) item;
        String name = acc.name;
        OpResult result;
        try {
            // A result with ok false, or an exception, returns before the list is touched, so the
            // row stays.
            result = CacheManager.accCache.deleteAccount(name);
            if (!result.ok) {
                AndroidUtils.toast(this, "账户【" + name + "】删除失败，原因：" + result.desc);
                return;
            }
            // A deleted account is passed to Config.updateAccount with a null new name, whereas
            // AccEditActivity passes the new name after an edit.
            Config.updateAccount(name, null);
        } catch (Exception e) {
            AndroidUtils.toast(this, "账户【" + name + "】删除失败，原因：" + e.getMessage());
            return;
        }

        // Only the adapter's list changes here; the cache is already updated, so no reload is
        // needed.
        datalistdapter.remove(acc);
        dataListView.invalidateViews();
        // The deleted row was the revealed one, so the remembered view and name are cleared.
        datalistdapter.resetToggleStatus();
        AndroidUtils.toast(this, "账户【" + name + "】删除成功");
    }

    private View.OnClickListener NavClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.switchBtn: {// 浏览-编辑模式切换按钮
                // In both directions this first collapses any revealed delete button, then
                // invalidates the rows so getView reapplies editMode to the backgrounds, the
                // toggle icon and the placeholder.
                editMode = !editMode;
                switchBtn.setText(editMode ? "浏览" : "编辑");
                datalistdapter.switchToBrowseMode();
                dataListView.invalidateViews();
                break;
            }

            }
        }
    };

    @Override
    protected void onRestart() {
        super.onRestart();
        // Clears the old adapter's toggle state just before loadDataToUI replaces that adapter
        // with a new one.
        datalistdapter.resetToggleStatus();
        loadDataToUI();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ydg_acc_mgr_activity);
        YDGUtils.setBackground(this);
        YDGUtils.defaultTitlebar(this, "账户管理");

        listViewItemLayoutID = R.layout.ydg_acc_list_item;
        dataListView = (ListView) findViewById(R.id.accListView);
        switchBtn = (Button) findViewById(R.id.switchBtn);
        switchBtn.setOnClickListener(NavClickListener);
        // Depends on listViewItemLayoutID and dataListView, which are set just above.
        loadDataToUI();

        View gotoAddBtn = findViewById(R.id.gotoAddBtn);
        View gotoTransBtn = findViewById(R.id.gotoTransBtn);
        View.OnClickListener fowardListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                case R.id.gotoAddBtn: {
                    AndroidUtils.startActivity(AccMgrActivity.this,
                            AccEditActivity.class);
                    break;
                }
                case R.id.gotoTransBtn: {
                    // 启动转账记录界面
                    Intent intent = new Intent(AccMgrActivity.this,
                            TransferRecordOrEditBillActivity.class);
                    // 添加模式
                    intent.putExtra("editMode", false);
                    startActivity(intent);
                    break;
                }
                }
            }
        };
        gotoAddBtn.setOnClickListener(fowardListener);
        gotoTransBtn.setOnClickListener(fowardListener);
    }

    /**
     * Row adapter that wires each row's toggle icon, delete button and body to
     * navBtnClickListener, and tracks the single row whose delete button is showing.
     */
    class DataListAdapter extends CustomerListAdapter<Account> {
        private LayoutInflater inflater;
        // 上一次点击下拉按钮对应的item的名称，初始化为null
        String lastShowDeleteItemName;
        // 上一次点击下拉按钮，初始化为null
        View lastShowDeleteBtn;

        public DataListAdapter(Context context, int itemLayoutId,
                List<Account> mObjects) {
            super(context, itemLayoutId, mObjects);
            this.inflater = LayoutInflater.from(AccMgrActivity.this);
        }

        // 重置
        public void resetToggleStatus() {
            // Forgets the revealed row without changing any view, so the next getView shows no
            // delete button.
            lastShowDeleteBtn = null;
            lastShowDeleteItemName = null;
        }

        // 收起当前展开的删除按钮
        public void switchToBrowseMode() {
            // 模拟点击下拉按钮
            if (lastShowDeleteBtn != null) {
                // Toggling the remembered icon hides its delete button, and the hide branch of
                // handleToggleDeleteBtnClick clears both remembered values.
                handleToggleDeleteBtnClick(lastShowDeleteBtn);
            }
        }

        /**
         * Flips the showDelete flag in the BtnRef stored on the toggle icon. Revealing a row
         * collapses any other revealed row by calling this method on that row's icon, then records
         * this icon and account name. Hiding a row clears the record when it matches this icon or
         * this name. In both cases the indicator container is hidden while the delete button
         * shows, and shown otherwise.
         */
        private void handleToggleDeleteBtnClick(View v) {
            BtnRef ref = (BtnRef) v.getTag();
            ref.showDelete = !ref.showDelete;
            // The delete button's tag holds the row's current Account, reset in every getView, so
            // this gives the right account even after the view has been recycled.
            Account item = (Account) ref.deleteBtn.getTag();
            ImageView goDeleteBtn = (ImageView) v;

            if (ref.showDelete) {
                goDeleteBtn.setImageResource(R.drawable.ydg_edit);
                ref.deleteBtn.setVisibility(View.VISIBLE);

                // 折叠上一个打开的删除按钮
                if (lastShowDeleteBtn != null && lastShowDeleteBtn != v) {
                    // The older icon is in the revealed state, so this call takes the hide branch
                    // and does not recurse further.
                    handleToggleDeleteBtnClick(lastShowDeleteBtn);
                }
                // 记录上一个点击了删除按钮的，主要用于在适配的时候判断是否需要显示
                lastShowDeleteBtn = v;
                // The name lets getView restore the revealed state when the row is bound again,
                // possibly to a different recycled view.
                lastShowDeleteItemName = item.name;
            } else {
                goDeleteBtn.setImageResource(R.drawable.ydg_edit_not);
                ref.deleteBtn.setVisibility(View.GONE);
                // 当前点击过的删除按钮
                if (lastShowDeleteBtn == v || item.name.equals(lastShowDeleteItemName)) {
                    // Matching by name as well covers a row whose view has been recycled since it
                    // was revealed.
                    lastShowDeleteBtn = null;
                    lastShowDeleteItemName = null;
                }
            }

            ref.relativeView.setVisibility(ref.showDelete ? View.INVISIBLE
                    : View.VISIBLE);
        }

        // 执行删除操作
        private void handleDeleteClick(View v) {
            Object tag = v.getTag();
            doDelete(tag);
        }

        // 执行编辑操作
        private void handleItemClick(View v) {
            // Row taps do nothing in browse mode. In edit mode they open AccEditActivity with the
            // row's account name, which starts that screen in edit mode.
            if (editMode) {
                Account acc = (Account) v.getTag();
                String name = acc.name;

                Intent intent = new Intent(AccMgrActivity.this,
                        AccEditActivity.class);
                intent.putExtra("accName", name);
                startActivity(intent);
            }
        }

        /**
         * One listener serves the three clickable parts of a row, chosen by view id; any id other
         * than the two buttons means the row itself was tapped.
         */
        View.OnClickListener navBtnClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                case R.id.deleteBtn: {// 删除按钮被按下
                    handleDeleteClick(v);
                    break;
                }
                case R.id.gotoDeleteBtn: {
                    handleToggleDeleteBtnClick(v);
                    break;
                }
                default: {
                    handleItemClick(v);
                    break;
                }
                }
            }
        };

        /**
         * render has no body; all binding happens in the overridden getView below.
         */
        @Override
        protected void render(Account item, View view) {

        }

        // 获取账户类型对应的图片
        private int getAccTypePic(Account t) {
            // Maps the three type names used by AccEditActivity to icons; any other type, or null,
            // falls back to the cash icon.
            return "现金".equals(t.typeName) ? R.drawable.ydg_cash
                    : "活期".equals(t.typeName) ? R.drawable.ydg_bank_book
                            : "信用卡".equals(t.typeName) ? R.drawable.ydg_creditcard
                                    : R.drawable.ydg_cash;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Account item = this.getItem(position);
            View view = convertView;
            // Listeners and the BtnRef are created only when a view is inflated. Recycled views
            // keep them, and everything after this block is reapplied on every call.
            if (view == null) {
                view = inflater.inflate(this.getItemLayoutId(), null);
                ImageView gotoDeleteBtn = (ImageView) view
                        .findViewById(R.id.gotoDeleteBtn);
                Button deleteBtn = (Button) view.findViewById(R.id.deleteBtn);
                // 给按钮添加事件处理
                gotoDeleteBtn.setOnClickListener(navBtnClickListener);
                deleteBtn.setOnClickListener(navBtnClickListener);
                view.setOnClickListener(navBtnClickListener);
                // 保存控件引用
                BtnRef ref = new BtnRef();
                ref.deleteBtn = deleteBtn;// 删除按钮
                ref.relativeView = view.findViewById(R.id.indicatorTVContainer);// 要隐藏的相对控件
                // The BtnRef lives in the toggle icon's tag, where handleToggleDeleteBtnClick and
                // the code below look it up.
                gotoDeleteBtn.setTag(ref);
            }

            // 设置背景
            view.setBackgroundResource(editMode ? R.drawable.ydg_item_edit_selector
                    : R.drawable.ydg_item_bg);
            // 编辑按钮容器视图
            View gotoDeleteBtnContainer = view
                    .findViewById(R.id.gotoDeleteBtnContainer);
            gotoDeleteBtnContainer.setVisibility(editMode ? View.VISIBLE
                    : View.GONE);
            // 占位视图
            View placeHolder = view.findViewById(R.id.placeHolder);
            placeHolder.setVisibility(!editMode ? View.VISIBLE : View.GONE);

            // 保存对象到view
            view.setTag(item);
            // 设置名称
            TextView tv = (TextView) view.findViewById(R.id.nameTV);
            // The label is the name followed by the account's rate sign in parentheses, then
            // passed through keepLenOfName.
            tv.setText(YDGUtils.keepLenOfName(item.name + "("
                    + CacheManager.accCache.getRateSign(item.name) + ")"));
            // 绑定按钮事件处理
            ImageView gotoDeleteBtn = (ImageView) view
                    .findViewById(R.id.gotoDeleteBtn);
            gotoDeleteBtn.setVisibility(editMode ? View.VISIBLE : View.INVISIBLE);

            // 获得按钮关联的引用对象
            BtnRef ref = (BtnRef) gotoDeleteBtn.getTag();
            // Recomputed from the remembered name so a recycled view does not carry another row's
            // revealed state; when no name is remembered, every row is collapsed.
            ref.showDelete = lastShowDeleteItemName == null ? false : item.name
                    .equals(lastShowDeleteItemName);
            gotoDeleteBtn.setImageResource(ref.showDelete ? R.drawable.ydg_edit
                    : R.drawable.ydg_edit_not);

            Button deleteBtn = (Button) view.findViewById(R.id.deleteBtn);
            deleteBtn.setVisibility(ref.showDelete ? View.VISIBLE : View.GONE);
            // The tag is refreshed on every call so that delete and toggle act on the account this
            // view now shows.
            deleteBtn.setTag(item);

            TextView indicatorTV = (TextView) view
                    .findViewById(R.id.indicatorTV);
            indicatorTV.setText(item.typeName);
            AndroidUtils.boldText(tv, indicatorTV);

            ImageView indicator = (ImageView) view
                    .findViewById(R.id.indicateIV);
            indicator.setImageResource(getAccTypePic(item));
            return view;
        }
    }
}
