/*
 * Shows a bottom sheet where the user can tick any of the labels from the weekdays string array,
 * then returns the chosen labels as one comma-separated string. The incoming string is matched
 * label by label into a checked array. That array seeds the list's checked state, and Confirm
 * rebuilds the string from the list's checked positions in array order. Reset only clears the
 * ticks. Close dismisses without calling the listener.
 */
package com.zalberio.nfghddfg.vest.weibao.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalberio.nfghddfg.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public class WeekMultiSelectDialog {
    public interface OnWeekSelectedListener {
        void onSelected(String weekStr);
    }

    public static void show(Context context, String oldWeek, OnWeekSelectedListener listener) {
        String[] weekLabels = context.getResources().getStringArray(R.array.weekdays);
        // One flag per position, matched by index to weekLabels; positions not found in oldWeek
        // stay false.
        boolean[] checked = new boolean[7];
        // 解析 oldWeek，填充 checked
        if (oldWeek != null && !oldWeek.isEmpty()) {
            // Items are compared exactly and are not trimmed. For example "Mon, Tue" yields " Tue"
            // with a leading space, which matches no label, and unknown items are ignored.
            String[] weekItems = oldWeek.split(",");
            for (String item : weekItems) {
                for (int i = 0; i < weekLabels.length; i++) {
                    if (weekLabels[i].equals(item)) {
                        checked[i] = true;
                    }
                }
            }
        }
        
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_multi_select_week, null);
        ListView listView = view.findViewById(R.id.listView);
        TextView btnReset = view.findViewById(R.id.btnReset);
        TextView btnConfirm = view.findViewById(R.id.btnConfirm);
        ImageView dialogClose = view.findViewById(R.id.dialogClose);
        
        listView.setAdapter(new ArrayAdapter<>(context, R.layout.simple_list_item_multiple_choice, weekLabels));
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // Must follow setChoiceMode, because ListView only records checked state while a choice
        // mode is set.
        for (int i = 0; i < checked.length; i++) {
            listView.setItemChecked(i, checked[i]);
        }

        BottomSheetDialog dialog = new BottomSheetDialog(context);
        dialog.setContentView(view);

        // 关闭按钮点击事件
        dialogClose.setOnClickListener(v -> dialog.dismiss());

        btnReset.setOnClickListener(v -> {
            for (int i = 0; i < weekLabels.length; i++) {
                listView.setItemChecked(i, false);
            }
        });

        // Output follows the label array order, not click order or oldWeek order: ticking index 3
        // then index 0 gives "label0,label3". With nothing ticked the listener receives an empty
        // string.
        btnConfirm.setOnClickListener(v -> {
            StringBuilder selected = new StringBuilder();
            for (int i = 0; i < weekLabels.length; i++) {
                if (listView.isItemChecked(i)) {
                    if (selected.length() > 0) selected.append(",");
                    selected.append(weekLabels[i]);
                }
            }
            if (listener != null) {
                listener.onSelected(selected.toString());
            }
            dialog.dismiss();
        });

        dialog.setOnShowListener(dialogInterface -> {
            // 设置背景透明
            View bottomSheetView = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            // The Material container is looked up once the dialog is showing; if that id is not
            // found, the default background stays.
            if (bottomSheetView != null) {
                bottomSheetView.setBackgroundResource(android.R.color.transparent);
            }
        });

        dialog.show();
    }
}
