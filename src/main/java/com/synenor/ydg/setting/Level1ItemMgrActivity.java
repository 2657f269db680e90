/*
 * Shows the level-1 income or expenditure items from the shared item caches in a list, and lets
 * the user add, delete, edit or open them. onCreate looks up the views and calls loadDataToUI,
 * which reads the "type" extra, picks the cache and installs a new ItemAdapter. onRestart repeats
 * that load so that changes made in a child screen appear. The switch button flips editMode, which
 * getView reads to choose between browse rows (arrow to the level-2 screen) and edit rows (delete
 * toggle, and a tap opens ItemEditActivity).
 */
package com.synenor.ydg.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.synenor.cache.CacheManager;
import com.synenor.cache.ItemCache;
import com.synenor.store.BaseItem;
import com.synenor.store.InItem;
import com.synenor.store.OutItem;
import com.synenor.utils.BtnRef;
import com.synenor.utils.YDGUtils;
import com.synenor.ydg.R;
import com.dravevex.adapter.CustomerListAdapter;
import com.dravevex.utils.AndroidUtils;
import com.dravevex.utils.OpResult;
import com.dravevex.utils.StringUtils;

import java.util.List;

/**
 * Level2ItemMgrActivity extends this class and overrides loading, adding, the arrow action and
 * shoudShowArrow, so the state it needs is kept in protected fields.
 */
public class Level1ItemMgrActivity extends Activity {

    protected String type;
    /**
     * True only when type equals "in"; any other value, null included, selects the expenditure
     * cache and title.
     */
    protected boolean isInItem;
    protected TextView title;
    protected Button cancelBtn;
    protected Button addItemBtn;
    protected EditText addItemET;
    /**
     * Starts false (browse mode); getView reads it on every render, so any change must be followed
     * by invalidateViews, as the switch handler does.
     */
    protected boolean editMode; // 是否处于编辑模式

    protected Button switchBtn;
    protected ListView itemListView;
    protected ItemAdapter itemAdapter;

    /**
     * Needs title and itemListView to be set already, so onCreate calls it only after its
     * findViewById calls; each call builds a fresh adapter, whose expanded-delete marks start
     * empty.
     */
    protected void loadDataToUI() {
        Bundle data = getIntent().getExtras();
        type = data.getString("type");
        isInItem = "in".equals(type);
        title.setText(isInItem ? "收入科目管理" : "支出科目管理");
        List<BaseItem> level1 = isInItem ? CacheManager.inItemCache.getLevel1ByImplicityOrder()
                : CacheManager.outItemCache.getLevel1ByImplicityOrder();
        itemAdapter = new ItemAdapter(this, R.layout.ydg_item_list_item, level1);
        itemListView.setAdapter(itemAdapter);
    }

    /**
     * Set by saveScroll just before another screen opens and applied in onRestart; it is 0 until
     * first saved, and -1 when the item was not found in the adapter.
     */
    private int position;

    // 保存当前科目在列表中的位置
    private void saveScroll(BaseItem item) {
        position = itemAdapter.findPosition(item);
    }

    // 返回时，需要定位到之前的科目
    private void loadScroll() {
        itemListView.setSelection(position); // 让listview瞬间跳转到指定位置
    }

    protected void onArrowBtnClick(String name) {
        Intent intent = new Intent(this, Level2ItemMgrActivity.class);
        intent.putExtra("type", isInItem ? "in" : "out");
        intent.putExtra("itemName", name);
        startActivity(intent);
    }

    protected boolean addItem(String name) {
        if (StringUtils.isBlank(name)) {
            AndroidUtils.toast(this, "科目名称不能为空");
            return false;
        }

        boolean contain = YDGUtils.isContainSpecialChars(name);
        if (contain) {
            AndroidUtils.toast(this, "名称中不能包含“:”、“：”、“_”、“[”、“]”、“,”");
            return false;
        }

        // Trimming comes after the blank and character checks, so the duplicate check and the
        // stored item both use the trimmed name: " Food " is stored as "Food".
        name = name.trim();
        if (BaseItem.isItemExist(name)) {
            AndroidUtils.toast(this, "有同名的收入或者支出科目【" + name + "】存在");
            return false;
        }

        BaseItem item = isInItem ? new InItem(name) : new OutItem(name);
        item.createType = BaseItem.TYPE_MOBILE;
        item.createDate = System.currentTimeMillis();
        ItemCache itemCache = (isInItem ? CacheManager.inItemCache : CacheManager.outItemCache);
        // Places the new item after every existing one: with a current maximum seq of 7 it gets 8.
        item.seq = itemCache.getMaxSeq() + 1;
        try {
            itemCache.addItem(item);
        } catch (Exception e) {
            e.printStackTrace();
            AndroidUtils.toast(this, "科目【" + name + "】添加失败，原因:" + e.getMessage());
            return false;
        }
        // Reached only after the cache accepted the item; on an exception the method returns false
        // and the caller keeps the typed text.
        itemAdapter.add(item);
        itemListView.invalidateViews();
        return true;
    }

    protected void deleteItem(BaseItem item) {
        ItemCache cache = isInItem ? CacheManager.inItemCache : CacheManager.outItemCache;
        OpResult result = cache.deleteItem(item);
        // On failure the list is left unchanged and the cache's reason is shown.
        if (!result.ok) {
            AndroidUtils.toast(this, "删除失败，" + result.desc);
            return;
        }

        AndroidUtils.toast(this, "科目【" + item.name + "】删除成功");
        itemAdapter.remove(item);
        itemListView.invalidateViews();
        // A delete button is visible only on the expanded row, so the marks pointed at the removed
        // item and are cleared here.
        itemAdapter.resetToggleStatus();
    }

    /**
     * Shared by the add and switch buttons and by each row's level-2 arrow, which
     * attachOtherViewEvent wires; the arrow's tag is the row's BaseItem, set in renderOtherView.
     */
    private OnClickListener BtnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.gotoLevel2IV:
                BaseItem item = (BaseItem) v.getTag();
                saveScroll(item); // 保存位置
                onArrowBtnClick(item.name);
                break;
            case R.id.addItemBtn:
                String name = addItemET.getText().toString();
                // The input is reset only on success; after a failure the text stays so the user
                // can correct it.
                boolean success = addItem(name);
                if (success) {
                    addItemET.setHint("轻击添加");
                    addItemET.setGravity(Gravity.CENTER);
                    addItemET.setText(""); // 清除
                    AndroidUtils.hideKeyboard(Level1ItemMgrActivity.this); // 隐藏键盘
                    // 聚焦到“添加”按钮
                    addItemBtn.setFocusableInTouchMode(true);
                    // The button is made focusable in touch mode just long enough for this call to
                    // take focus off the text field, then reset so the next tap on it acts as a
                    // click.
                    addItemBtn.requestFocus();
                    addItemBtn.setFocusableInTouchMode(false);
                }
                break;
            case R.id.switchBtn:
                // Any expanded delete button is collapsed on every switch, in either direction,
                // and the redraw lets getView apply the new mode to each visible row.
                editMode = !editMode;
                switchBtn.setText(editMode ? "浏览" : "编辑");
                itemAdapter.switchToBrowseMode(); // 收起已展开的删除按钮
                itemListView.invalidateViews();
                break;
            }
        }
    };

    /**
     * When this returns false, each row's gotoLevel2Container stays invisible in both
     * renderOtherView and handleToggleDeleteBtnClick.
     */
    public boolean shoudShowArrow() {
        return true;
    }

    /** 设置科目图标 */
    protected void setupItemIconIndicator(String itemName, ImageView indicator) {
        YDGUtils.setupItemIconIndicator(itemName, type, indicator, this);
    }

    /**
     * loadDataToUI replaces the adapter, so the reset applies to the new one, and the saved
     * position is applied after the reload so it indexes the fresh list.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // 重新加载数据
        loadDataToUI();
        // 重新设置toggle状态，即恢复为原始状态
        itemAdapter.resetToggleStatus();
        loadScroll(); // 滚动到之前的位置
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AndroidUtils.noWindowTitle(this);
        setContentView(R.layout.ydg_item_mgr_activity);
        YDGUtils.defaultTitlebar(this);
        YDGUtils.setBackground(this);
        addItemBtn = (Button) findViewById(R.id.addItemBtn);
        addItemET = (EditText) findViewById(R.id.addItemET);
        switchBtn = (Button) findViewById(R.id.switchBtn);
        title = (TextView) findViewById(R.id.title);
        itemListView = (ListView) findViewById(R.id.itemListView);
        // On focus the centred hint gives way to left-aligned input; a successful add restores the
        // hint and centring and moves focus to the add button, so this listener runs again on the
        // next tap.
        addItemET.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    addItemET.setHint("");
                    addItemET.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    AndroidUtils.showKeyboard(Level1ItemMgrActivity.this, addItemET);
                }

            }
        });
        loadDataToUI();
        addItemBtn.setOnClickListener(BtnClickListener);
        switchBtn.setOnClickListener(BtnClickListener);
        cancelBtn = (Button) findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Does all row rendering in getView rather than in render. Rows are reused, so per-row data
     * lives in tags: the row and its delete button carry the BaseItem, and gotoDeleteBtn carries a
     * BtnRef that links it to that delete button and to the arrow container.
     */
    class ItemAdapter extends CustomerListAdapter<BaseItem> {
        /**
         * The gotoDeleteBtn of the row whose delete button is expanded, or null when none is; at
         * most one row is expanded at a time.
         */
        View lastShowDeleteBtn;
        /**
         * The expanded item's name, which, unlike the view, still identifies the row after views
         * are reused; getView compares it to restore the expanded state.
         */
        String lastShowDeleteItemName;

        private LayoutInflater inflater = LayoutInflater.from(Level1ItemMgrActivity.this);

        public ItemAdapter(Context context, int itemLayoutId, List<BaseItem> mObjects) {
            super(context, itemLayoutId, mObjects);
        }

        /**
         * One listener serves the row and two of its buttons; a click on any view whose id is
         * neither gotoDeleteBtn nor deleteBtn (the row itself) counts as an item click.
         */
        OnClickListener navBtnClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                case R.id.gotoDeleteBtn: // 前面“小图标”按键
                    handleToggleDeleteBtnClick(v);
                    break;
                case R.id.deleteBtn:
                    handleDeleteClick(v);
                    break;
                default:
                    handleItemClick(v);
                    break;
                }
            }
        };

        public int findPosition(BaseItem item) {
            for (int i = 0; i < getCount(); i++) {
                if (item.equals(getItem(i))) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Collapses the one expanded row, if there is one, by toggling its button again; that
         * toggle clears both marks because the button is lastShowDeleteBtn.
         */
        public void switchToBrowseMode() {
            if (lastShowDeleteBtn != null) {
                handleToggleDeleteBtnClick(lastShowDeleteBtn);
            }
        }

        /** 重置“删除按钮”toggle状态 */
        public void resetToggleStatus() {
            // Touches no view; rows pick up the cleared state the next time getView renders them.
            lastShowDeleteBtn = null;
            lastShowDeleteItemName = null;
        }

        /**
         * Expects v to be a gotoDeleteBtn whose tag is a BtnRef. When expanding, this method calls
         * itself on the previous button, unless a recycled row made it this one. That call
         * collapses the previous button and clears the marks, because it is still
         * lastShowDeleteBtn. The new marks are set only afterwards, so the nested call cannot wipe
         * them.
         */
        private void handleToggleDeleteBtnClick(View v) {
            BtnRef ref = (BtnRef) v.getTag();
            ref.showDelete = !ref.showDelete;
            BaseItem item = (BaseItem) ref.deleteBtn.getTag();
            ImageView editBtn = (ImageView) v;
            if (ref.showDelete) {
                editBtn.setImageResource(R.drawable.ydg_edit);
                ref.deleteBtn.setVisibility(View.VISIBLE);
                // 先收缩上一次点击的
                if (lastShowDeleteBtn != null && lastShowDeleteBtn != v) {
                    handleToggleDeleteBtnClick(lastShowDeleteBtn);
                }
                // 做标记
                lastShowDeleteBtn = v;
                lastShowDeleteItemName = item.name;
            } else {
                editBtn.setImageResource(R.drawable.ydg_edit_not);
                ref.deleteBtn.setVisibility(View.GONE);
                // 清除标记
                if (lastShowDeleteBtn == v || item.name.equals(lastShowDeleteItemName)) {
                    // The name test also covers the case where, after scrolling, the expanded item
                    // is shown by a view other than the recorded one.
                    lastShowDeleteBtn = null;
                    lastShowDeleteItemName = null;
                }
            }
            // 如果shoudShowArrow()是false，则relativeView始终不可见。
            ref.relativeView.setVisibility(shoudShowArrow() && !ref.showDelete ? View.VISIBLE : View.INVISIBLE);
        }

        protected void handleDeleteClick(View v) {
            BaseItem item = (BaseItem) v.getTag();
            deleteItem(item);
        }

        /**
         * Rows open the editor only in edit mode; in browse mode navigation goes through the
         * arrow.
         */
        protected void handleItemClick(View v) {
            // 检查是否处于编辑模式，如果不是编辑模式则不需要做任何事情。
            if (!editMode) {
                return;
            }
            BaseItem item = (BaseItem) v.getTag();
            saveScroll(item); // 保存位置
            Intent intent = new Intent(Level1ItemMgrActivity.this, ItemEditActivity.class);
            intent.putExtra("type", isInItem ? "in" : "out");
            intent.putExtra("itemName", item.name);
            startActivity(intent);
        }

        @Override
        protected void render(BaseItem item, View view) {
        }

        protected View getRelativeView(View mainView) {
            return mainView.findViewById(R.id.gotoLevel2Container);
        }

        protected void attachOtherViewEvent(View mainView) {
            View gotoLevel2BtnView = mainView.findViewById(R.id.gotoLevel2IV);
            gotoLevel2BtnView.setOnClickListener(BtnClickListener);
        }

        /**
         * Runs on every getView, so a reused row gets its arrow visibility, arrow tag and icon
         * reset for the current item.
         */
        protected void renderOtherView(BaseItem item, View mainView) {
            View relativeView = getRelativeView(mainView);
            relativeView.setVisibility(shoudShowArrow() ? View.VISIBLE : View.INVISIBLE);
            View gotoLevel2BtnView = mainView.findViewById(R.id.gotoLevel2IV);
            gotoLevel2BtnView.setTag(item); // gotoLevel2BtnView作为实际的响应点击view
            ImageView indicateIV = (ImageView) mainView.findViewById(R.id.indicateIV);
            setupItemIconIndicator(item.name, indicateIV);
        }

        protected void renderItemName(BaseItem item, TextView nameTV) {
            nameTV.setText(YDGUtils.keepLenOfName(item.name));
            AndroidUtils.boldText(nameTV);
        }

        /**
         * Listeners and the BtnRef are created only with a new view; everything that depends on
         * the item or on editMode is set on every call, because a reused view still holds the
         * previous item's state.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BaseItem item = getItem(position);

            View mainView = convertView;
            if (mainView == null) { // 在列表中滚动时，convertView会被复用。只有当convertView为null时，才需要创建
                mainView = inflater.inflate(getItemLayoutId(), null);
                // 附加事件
                mainView.setOnClickListener(navBtnClickListener);
                Button deleteBtn = (Button) mainView.findViewById(R.id.deleteBtn);
                deleteBtn.setOnClickListener(navBtnClickListener);
                ImageView gotoDeleteBtn = (ImageView) mainView.findViewById(R.id.gotoDeleteBtn);
                gotoDeleteBtn.setOnClickListener(navBtnClickListener);
                // 对应关系
                BtnRef ref = new BtnRef();
                ref.deleteBtn = deleteBtn;
                ref.relativeView = getRelativeView(mainView);
                gotoDeleteBtn.setTag(ref); // gotoDeleteBtn作为实际的响应点击view
                attachOtherViewEvent(mainView);
            }
            // 编辑模式下隐藏进入二级的按钮
            View gotoLevel2IV = mainView.findViewById(R.id.gotoLevel2IV);
            gotoLevel2IV.setVisibility(editMode ? View.INVISIBLE : View.VISIBLE);
            // 背景图
            mainView.setBackgroundResource(editMode ? R.drawable.ydg_item_edit_selector : R.drawable.ydg_item_bg);
            // 编辑状态时才显示
            View gotoDeleteBtnContainer = mainView.findViewById(R.id.gotoDeleteBtnContainer);
            gotoDeleteBtnContainer.setVisibility(editMode ? View.VISIBLE : View.GONE);
            // 非编辑模式时显示占位
            View placeHolder = mainView.findViewById(R.id.placeHolder);
            placeHolder.setVisibility(editMode ? View.GONE : View.VISIBLE);
            // 设置item内容区域为BaseItem对象值
            mainView.setTag(item);
            // 渲染item名称
            TextView nameTV = (TextView) mainView.findViewById(R.id.nameTV);
            renderItemName(item, nameTV);
            ImageView gotoDeleteBtn = (ImageView) mainView.findViewById(R.id.gotoDeleteBtn);
            gotoDeleteBtn.setVisibility(editMode ? View.VISIBLE : View.INVISIBLE); // 在编辑模式下显示
            // The expanded state follows the item name, not the view: if "Food" is expanded and
            // scrolled away, the reused view now showing "Rent" collapses, and whichever view
            // later shows "Food" expands again.
            BtnRef ref = (BtnRef) gotoDeleteBtn.getTag();
            // 因为item复用，需要根据记录的名称恢复展开状态
            ref.showDelete = (lastShowDeleteItemName != null && item.name.equals(lastShowDeleteItemName));
            gotoDeleteBtn.setImageResource(ref.showDelete ? R.drawable.ydg_edit : R.drawable.ydg_edit_not);
            Button deleteBtn = (Button) mainView.findViewById(R.id.deleteBtn);
            deleteBtn.setVisibility(ref.showDelete ? View.VISIBLE : View.GONE);
            deleteBtn.setTag(item); // 为了在删除的时候，获取cell对应的item对象
            renderOtherView(item, mainView);
            return mainView;
        }
    }
}
