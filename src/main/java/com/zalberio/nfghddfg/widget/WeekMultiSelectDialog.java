/*
 * Shows a bottom sheet with a multiple-choice list of the weekday labels from a string array, with
 * the labels named in a comma-separated input already checked. Confirm joins the checked labels
 * with commas in array order and passes the result to the listener. Matching uses the exact label
 * text, so the output can be fed back in as the next input. Close dismisses the sheet without
 * calling the listener, and reset unchecks every row but leaves the sheet open.
 */
package com.zalberio.nfghddfg.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalberio.nfghddfg.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * 添加周几，多选对话框
 */
public class WeekMultiSelectDialog {

    public interface OnWeekSelectedListener {
        void onSelected(String weeks);
    }

    public static void show(Context context, String selectedWeeks, OnWeekSelectedListener listener) {
        final String[] weekLabels = context.getResources().getStringArray(R.array.weekdays);
        // The size is fixed at seven, and the loop that pre-checks rows also runs seven times, so
        // the weekdays array is expected to hold seven labels.
        final boolean[] checkedItems = new boolean[7];

        if (selectedWeeks != null && !selectedWeeks.isEmpty()) {
            // Parts are not trimmed, so in "A, B" the part " B" matches no label. Unknown or
            // repeated parts only leave rows unchecked or set the same row twice.
            String[] weekItems = selectedWeeks.split(",");
            for (String item : weekItems) {
                for (int i = 0; i < weekLabels.length; i++) {
                    if (weekLabels[i].equals(item)) {
                        checkedItems[i] = true;
                    }
                }
            }
        }

        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_multi_select_week, null);
        ListView listView = dialogView.findViewById(R.id.listView);
        TextView btnReset = dialogView.findViewById(R.id.btnReset);
        TextView btnConfirm = dialogView.findViewById(R.id.btnConfirm);
        ImageView dialogClose = dialogView.findViewById(R.id.dialogClose);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                context,
                R.layout.simple_list_item_multiple_choice,
                weekLabels
        );
        listView.setAdapter(adapter);
        // Multiple-choice mode makes the list keep a checked state for each row, which
        // setItemChecked and isItemChecked rely on.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        for (int i = 0; i < 7; i++) {
            listView.setItemChecked(i, checkedItems[i]);
        }

        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context);
        bottomSheetDialog.setContentView(dialogView);

        // 关闭按钮
        dialogClose.setOnClickListener(v -> bottomSheetDialog.dismiss());

        // 重置按钮
        btnReset.setOnClickListener(v -> {
            for (int i = 0; i < weekLabels.length; i++) {
                listView.setItemChecked(i, false);
            }
        });

        // 确定按钮
        btnConfirm.setOnClickListener(v -> {
            // For example, with rows 0 and 2 checked, the result is label 0, a comma, then label
            // 2. With nothing checked, an empty string is still passed to the listener.
            StringBuilder selected = new StringBuilder();
            for (int i = 0; i < weekLabels.length; i++) {
                if (listView.isItemChecked(i)) {
                    if (selected.length() > 0) {
                        selected.append(",");
                    }
                    selected.append(weekLabels[i]);
                }
            }
            if (listener != null) {
                listener.onSelected(selected.toString());
            }
            bottomSheetDialog.dismiss();
        });

        // 设置透明背景
        bottomSheetDialog.setOnShowListener(dialog -> {
            // This looks up the Material bottom sheet container once the sheet is shown. Its
            // background is made transparent so that only the inflated layout's own background
            // shows.
            View bottomSheet = bottomSheetDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                bottomSheet.setBackgroundResource(android.R.color.transparent);
            }
        });

        bottomSheetDialog.show();
    }
}
