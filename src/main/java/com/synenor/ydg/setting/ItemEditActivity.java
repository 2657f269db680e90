/*
 * Renames an income or expense item. loadDataToUI reads the "itemName" and "type" extras and puts
 * the old name in the field. saveChange trims the new name and rejects it if it is blank or
 * already used by any item. It then asks the ItemCache for that type to rename the item, and
 * afterwards updates the quick income or expense item in Config if that setting pointed at the old
 * name.
 */
package com.synenor.ydg.setting;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.synenor.cache.CacheManager;
import com.synenor.cache.ItemCache;
import com.synenor.store.BaseItem;
import com.synenor.store.Config;
import com.synenor.utils.YDGUtils;
import com.synenor.ydg.R;
import com.dravevex.utils.AndroidUtils;
import com.dravevex.utils.OpResult;
import com.dravevex.utils.StringUtils;

/**
 * 科目编辑界面
 */
public class ItemEditActivity extends Activity {

    private Button saveBtn; // 保存按钮
    private EditText newItemET; // 输入的新科目名称
    private String oldItemName; // 旧的科目名称
    /**
     * Key from the "type" extra; saveChange uses it to pick the ItemCache.
     */
    private String type;

    // 保存修改
    private void saveChange() {
        String newItemName = newItemET.getText().toString();
        if (StringUtils.isBlank(newItemName)) {
            AndroidUtils.toast(this, "修改的科目名称为空");
            return;
        }
        // 去除左右空格
        newItemName = newItemName.trim();
        // 判断名称是否变化
        if (oldItemName.equals(newItemName)) {
            // A name that is unchanged after trimming closes the screen without touching the cache
            // or Config.
            finish();
            return;
        }

        // Checked before the cache update, so a clash leaves everything unchanged.
        if (BaseItem.isItemExist(newItemName)) {
            // 收入或支出中有同名的科目
            AndroidUtils.toast(this, "更新失败，有同名的收入或者支出科目【" + newItemName
                    + "】存在");
            return;
        }

        ItemCache cache = CacheManager.getItemCache(type);
        OpResult result = cache.updateItem(oldItemName, newItemName);
        // 更新失败
        if (!result.ok) {
            AndroidUtils.toast(this, "更新失败，" + result.desc);
            return;
        }

        // 同步更新成功，修改快速支出、收入科目设置
        try {
            // The rename has already succeeded at this point, so an exception here is only printed
            // and the screen still reports success.
            Config config = Config.load();
            if (config != null) {
                // At most one of inItem and outItem is updated, and inItem is checked first.
                if (config.inItem != null && config.inItem.equals(oldItemName)) {
                    config.inItem = newItemName;
                    Config.update(config);
                } else if (config.outItem != null
                        && config.outItem.equals(oldItemName)) {
                    config.outItem = newItemName;
                    Config.update(config);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        AndroidUtils.toast(this, "更新成功!");
        finish();

    }

    // 加载数据到UI
    private void loadDataToUI() {
        oldItemName = getIntent().getExtras().getString("itemName");
        newItemET.setText(oldItemName);
        type = getIntent().getExtras().getString("type");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AndroidUtils.noWindowTitle(this);
        setContentView(R.layout.ydg_item_edit_activity);
        YDGUtils.setBackground(this);
        YDGUtils.defaultTitlebar(this);

        saveBtn = (Button) findViewById(R.id.okBtn);
        newItemET = (EditText) findViewById(R.id.newItemET);
        loadDataToUI();

        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveChange();
            }
        });

    }
}
