/*
 * Reuses the level-1 screen for the level-2 items under one level-1 item, named by the "itemName"
 * extra. It overrides only the data load, the arrow action, shoudShowArrow and addItem, so the
 * list, edit mode, deletion and scroll restore behave as in the parent. Because shoudShowArrow
 * returns false, each row's level-2 arrow container stays invisible.
 */
package com.synenor.ydg.setting;

import android.os.Bundle;

import com.synenor.cache.CacheManager;
import com.synenor.cache.ItemCache;
import com.synenor.store.BaseItem;
import com.synenor.store.InItem;
import com.synenor.store.OutItem;
import com.synenor.utils.YDGUtils;
import com.synenor.ydg.R;
import com.dravevex.utils.AndroidUtils;
import com.dravevex.utils.StringUtils;

import java.util.List;

public class Level2ItemMgrActivity extends Level1ItemMgrActivity {

    /**
     * Parent item name from the "itemName" extra; it limits the list and is the parent of every
     * item added here.
     */
    private String level1;

    @Override
    protected void loadDataToUI() {
        Bundle data = getIntent().getExtras();
        type = data.getString("type");
        level1 = data.getString("itemName");
        isInItem = "in".equals(type);
        title.setText(YDGUtils.keepLenOfName((isInItem ? "收入-" : "支出-") + level1));
        // Looks the cache up by the type string, where the parent picks the income or expenditure
        // cache through isInItem.
        List<BaseItem> level2 = CacheManager.getItemCache(type).getLevel2ByImplicityOrder(level1);
        itemAdapter = new ItemAdapter(this, R.layout.ydg_item_list_item, level2);
        itemListView.setAdapter(itemAdapter);
    }

    @Override
    protected void onArrowBtnClick(String name) {
        // 没有下一级页面，不做处理
    }

    /**
     * 二级科目不显示箭头
     */
    @Override
    public boolean shoudShowArrow() {
        return false;
    }

    @Override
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
        // The duplicate check and the new item use the name exactly as typed, surrounding spaces
        // included.
        if (BaseItem.isItemExist(name)) {
            AndroidUtils.toast(this, "有同名的收入或者支出科目【" + name + "】存在");
            return false;
        }
        // The item is created under level1, and its seq continues after the cache's current
        // maximum, as in the parent class.
        BaseItem item = isInItem ? new InItem(level1, name) : new OutItem(level1, name);
        item.createType = BaseItem.TYPE_MOBILE;
        ItemCache itemCache = isInItem ? CacheManager.inItemCache : CacheManager.outItemCache;
        item.seq = itemCache.getMaxSeq() + 1;
        // 添加科目
        try {
            itemCache.addItem(item);
        } catch (Exception e) {
            e.printStackTrace();
            AndroidUtils.toast(this, "科目【" + name + "】添加失败，原因:" + e.getMessage());
            return false;
        }
        // 更新界面
        itemAdapter.add(item);
        itemListView.invalidateViews();

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
