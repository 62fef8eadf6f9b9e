/*
 * Builds a list of history entries in which each row can expand into sub rows, and each sub row
 * can expand into per-sheet records read from spreadsheet files in AppConfig.cacheDir. The caller
 * passes in the item names, a map of sub names per item and an expand state per item; the adapter
 * keeps references to these, not copies, so toggleItem's changes to expandedStates are visible to
 * the caller. getView rebuilds a row's sub rows on every bind. A tap on a sub row opens the first
 * matching cache file and caches one label per sheet in subRecords. The share icon sends every
 * cache file for that item. A nested Filter swaps the displayed list for case-insensitive matches.
 */
package taltero.com.taltero.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import taltero.com.taltero.Utils.AppConfig;
import taltero.com.benegearhrm.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class HistoryListAdapter extends BaseAdapter {

    /**
     * Plain mutable ints; setMode and getView compare the current mode against them by value.
     */
    public static int MODE_SINGLE = 1;
    public static int MODE_MULTI = 2;

    private Context context;
    /**
     * Keyed by item name; getView shows or hides the sub list only for items that have an entry
     * here.
     */
    private HashMap<String, Boolean> expandedStates;
    /**
     * The list currently displayed; publishResults replaces it, so positions always index the
     * latest filter result.
     */
    private ArrayList<String> items;
    /**
     * Starts as the same list object as items; it is the source searched by the filter and is
     * shown again when the constraint is empty.
     */
    private ArrayList<String> unfilteredItems;
    /**
     * Only the key set of each inner map is read here, and it supplies the sub rows of an item;
     * the Boolean values are not consulted.
     */
    private HashMap<String, HashMap<String, Boolean>> subItemStates;
    /**
     * Read by the filter so that a match on a sub name brings its parent item into the results.
     */
    private HashMap<String, ArrayList<String>> subItems;
    private HashMap<String, ArrayList<String>> unfilteredSubItems;
    /**
     * Check state per item name in multi mode; getCheckedStates hands out this same map.
     */
    private HashMap<String, Boolean> checkedItems = new HashMap<>();
    /**
     * Keeps the first sub view inflated for each item and sub name pair; views inflated for the
     * same pair on later binds are not stored.
     */
    private HashMap<String, HashMap<String, View>> subLevelViews = new HashMap<>();
    private HistoryFilter filter;
    private int selectedPosition = -1;
    private int mode = MODE_SINGLE;
    /**
     * Record labels cached per item and then per sub name. An empty list counts as not loaded, so
     * a sub name with no matching file is rescanned on each tap.
     */
    private HashMap<String, HashMap<String, ArrayList<String>>> subRecords = new HashMap<>();
    /**
     * Item last toggled in single mode; toggleItem collapses it only while it is non-empty and
     * differs from the newly tapped item.
     */
    private String selectedKey = "";
    private View selectedView = null;

    /**
     * Holds the four views of a row so that a recycled row skips the findViewById lookups.
     */
    public static class HistoryViewHolder {
        private CheckBox checkBox;
        private TextView title;
        private ImageView shareView;
        private LinearLayout subList;
    }

    /**
     * Both the filtered and the unfiltered fields start as the same list and map objects the
     * caller passed in.
     */
    public HistoryListAdapter(Context context, HashMap<String, Boolean> expandedStates, ArrayList<String> items, HashMap<String, HashMap<String, Boolean>> subItemStates, HashMap<String, ArrayList<String>> subItems) {
        this.context = context;
        this.expandedStates = expandedStates;
        this.items = items;
        this.unfilteredItems = items;
        this.subItemStates = subItemStates;
        this.subItems = subItems;
        this.unfilteredSubItems = subItems;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int pPos) {
        return getItemName(pPos);
    }

    /**
     * Returns an empty name past the end of the list. Click listeners call this when they fire, so
     * their captured position is resolved against whatever list is current at that moment.
     */
    public String getItemName(int pPos) {
        if (pPos < items.size()) {
            return items.get(pPos);
        }
        return "";
    }

    @Override
    public long getItemId(int pPos) {
        return pPos;
    }

    @Override
    public View getView(final int pPos, View pView, ViewGroup pParent) {
        HistoryViewHolder historyViewHolder;
        if (pView == null) {
            historyViewHolder = new HistoryViewHolder();
            // The same layout serves as both the top-level row and each sub row.
            pView = LayoutInflater.from(context).inflate(R.layout.history_list_sub_level, null);
            historyViewHolder.checkBox = (CheckBox) pView.findViewById(R.id.cb_History_Select);
            historyViewHolder.title = (TextView) pView.findViewById(R.id.tv_History_Title);
            historyViewHolder.shareView = (ImageView) pView.findViewById(R.id.iv_History_Share);
            historyViewHolder.shareView.setVisibility(View.VISIBLE);
            historyViewHolder.subList = (LinearLayout) pView.findViewById(R.id.ll_History_Sub_ListView);
            // The tag stores the Open or Close string so that it mirrors the sub list's
            // visibility.
            historyViewHolder.subList.setTag(context.getString(R.string.Close));
            historyViewHolder.subList.setVisibility(View.GONE);
            pView.setTag(historyViewHolder);
        } else {
            historyViewHolder = (HistoryViewHolder) pView.getTag();
        }
        // A recycled row still holds the previous item's sub rows, so they are cleared and rebuilt
        // on every bind.
        historyViewHolder.subList.removeAllViews();
        if (subItemStates.containsKey(getItemName(pPos))) {
            // One sub row is created per key, in HashMap iteration order.
            for (final String subName : subItemStates.get(getItemName(pPos)).keySet()) {
                // Sub views are inflated anew on each bind, so a record list shown earlier starts
                // out hidden again after a rebind.
                final View subView = LayoutInflater.from(context).inflate(R.layout.history_list_sub_level, null);
                subView.findViewById(R.id.ll_History_Sub_ListView).setTag(context.getString(R.string.Close));
                subView.findViewById(R.id.ll_History_Sub_ListView).setVisibility(View.GONE);
                final LinearLayout subList = (LinearLayout) subView.findViewById(R.id.ll_History_Sub_ListView);
                TextView title = (TextView) subView.findViewById(R.id.tv_History_Title);
                title.setText(subName);
                if (!subLevelViews.containsKey(getItemName(pPos))) {
                    subLevelViews.put(getItemName(pPos), new HashMap<String, View>());
                }
                if (!subLevelViews.get(getItemName(pPos)).containsKey(subName)) {
                    subLevelViews.get(getItemName(pPos)).put(subName, subView);
                }
                historyViewHolder.subList.addView(subView);
                subView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The load path runs when there is no cached list for this item and sub
                        // name, or the cached list is empty; otherwise the else branch redraws
                        // from the cache.
                        if (!subRecords.containsKey(getItemName(pPos)) || (subRecords.containsKey(getItemName(pPos)) && (!subRecords.get(getItemName(pPos)).containsKey(subName) || subRecords.get(getItemName(pPos)).get(subName).size() == 0))) {
                            if (!subRecords.containsKey(getItemName(pPos))) {
                                subRecords.put(getItemName(pPos), new HashMap<String, ArrayList<String>>());
                            }
                            if (!subRecords.get(getItemName(pPos)).containsKey(subName)) {
                                subRecords.get(getItemName(pPos)).put(subName, new ArrayList<String>());
                            }
                            File file = new File(AppConfig.cacheDir);
                            File[] fileArray = file.listFiles();
                            // Files are walked in AppConfig.FileNameComparator order, and only the
                            // first one whose name contains both names is read, because each
                            // outcome ends in a break.
                            Arrays.sort(fileArray, new AppConfig.FileNameComparator());
                            if (fileArray.length > 0) {
                                for (int i = 0; i < fileArray.length; i++) {
                                    // Matching is by substring, so an item named Run1 also matches
                                    // a file whose name contains Run12.
                                    if (fileArray[i].getName().toString().contains(getItemName(pPos)) && fileArray[i].getName().toString().contains(subName)) {
                                        try {
                                            FileInputStream myInput;
                                            Workbook workbook;
                                            myInput = new FileInputStream(fileArray[i].getPath());
                                            // A name ending in .xlsx, in any case, goes through
                                            // WorkbookFactory; every other name is read as an HSSF
                                            // (.xls) workbook.
                                            if (isXlsxFile(fileArray[i].getPath())) {
                                                workbook = WorkbookFactory.create(new FileInputStream(fileArray[i].getPath()));
                                            } else {
                                                POIFSFileSystem myFileSystem = new POIFSFileSystem(myInput);
                                                workbook = new HSSFWorkbook(myFileSystem);
                                            }
                                            // Each sheet yields one record, so a workbook with
                                            // three sheets adds three labels.
                                            for (int n = 0; n < workbook.getNumberOfSheets(); n++) {
                                                Sheet sheet = workbook.getSheetAt(n);
                                                // The sheet name is cut at its first underscore,
                                                // e.g. Walk_3 becomes Walk; a name without one is
                                                // used whole.
                                                String sheetTitle = sheet.getSheetName().toString().contains("_") ? sheet.getSheetName().toString().substring(0, sheet.getSheetName().toString().indexOf("_")) : sheet.getSheetName().toString();
                                                // Cell 1 and cell 2 of the first row are taken as
                                                // the date and the time; they are joined with a
                                                // space, parsed with utcDateTimeFormat and then
                                                // rewritten with dateTimeFormat.
                                                String date = sheet.getRow(0).getCell(1).toString();
                                                String time = sheet.getRow(0).getCell(2).toString();
                                                Date UTCdate = AppConfig.utcDateTimeFormat.parse(date + " " + time);
                                                // Each label is cached first and then drawn from the
                                                // last cache entry, so the screen and the cache stay
                                                // in the same order.
                                                subRecords.get(getItemName(pPos)).get(subName).add(AppConfig.dateTimeFormat.format(UTCdate) + " " + sheetTitle);
                                                View recordView = LayoutInflater.from(context).inflate(R.layout.history_record_type_list_item, null);
                                                TextView tv = (TextView) recordView.findViewById(R.id.tv_History_RecordType);
                                                tv.setText(subRecords.get(getItemName(pPos)).get(subName).get(subRecords.get(getItemName(pPos)).get(subName).size() - 1));
                                                subList.addView(recordView);
                                            }
                                            // If a sheet fails to parse, labels already added for
                                            // earlier sheets stay cached and shown, so the next
                                            // tap takes the cached branch.
                                            break;
                                        } catch (FileNotFoundException e) {
                                            e.printStackTrace();
                                            break;
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            break;
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                            break;
                                        } catch (InvalidFormatException e) {
                                            e.printStackTrace();
                                            break;
                                        }
                                    }
                                }
                            }
                        } else {
                            // A later tap shows the cached records in place of those already shown.
                            subList.removeAllViews();
                            for (int n = 0; n < subRecords.get(getItemName(pPos)).get(subName).size(); n++) {
                                View recordView = LayoutInflater.from(context).inflate(R.layout.history_record_type_list_item, null);
                                TextView tv = (TextView) recordView.findViewById(R.id.tv_History_RecordType);
                                tv.setText(subRecords.get(getItemName(pPos)).get(subName).get(n));
                                subList.addView(recordView);

                            }
                        }
                        // Both branches end by showing the record list; no tap path hides it
                        // again.
                        subView.findViewById(R.id.ll_History_Sub_ListView).setVisibility(View.VISIBLE);
                    }
                });
            }
        }
        // Sharing covers every cache file whose name contains the item name, whatever its sub
        // name.
        historyViewHolder.shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<Uri> uris = new ArrayList<Uri>();
                File file = new File(AppConfig.cacheDir);
                File[] fileArray = file.listFiles();
                Arrays.sort(fileArray, new AppConfig.FileNameComparator());
                if (fileArray.length > 0) {
                    for (int i = 0; i < fileArray.length; i++) {
                        if (fileArray[i].getName().toString().contains(getItemName(pPos))) {
                            // From API 24 content URIs come from the FileProvider authority
                            // package name plus .provider, with a read grant added below; older
                            // versions share file URIs directly.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                uris.add(FileProvider.getUriForFile(context, context.getPackageName() + ".provider", fileArray[i]));
                            } else {
                                uris.add(Uri.fromFile(fileArray[i]));
                            }
                        }
                    }
                }
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND_MULTIPLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                // The MIME type is text/plain whatever the file format.
                share.setType("text/plain");
                share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                share.putExtra(Intent.EXTRA_SUBJECT, getItemName(pPos) + " Record Data");
                Intent target = Intent.createChooser(share, context.getString(R.string.Share));
                // Starting an activity from a Context that is not an Activity requires NEW_TASK.
                target.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(target);
            }
        });
        // setMode(MODE_MULTI) seeds false for the items current at that call; an item without an
        // entry, e.g. one the filter hid then, is unchecked.
        if (mode == MODE_MULTI) {
            historyViewHolder.checkBox.setVisibility(View.VISIBLE);
            if (Boolean.TRUE.equals(checkedItems.get(getItemName(pPos)))) {
                historyViewHolder.checkBox.setChecked(true);
            } else {
                historyViewHolder.checkBox.setChecked(false);
            }
        } else {
            historyViewHolder.checkBox.setVisibility(View.GONE);
        }
        historyViewHolder.title.setText(getItemName(pPos));
        // Items that have no entry here keep whatever visibility the sub list already has.
        if (expandedStates.containsKey(getItemName(pPos))) {
            if (expandedStates.get(getItemName(pPos)) == true) {
                historyViewHolder.subList.setTag(context.getString(R.string.Open));
                historyViewHolder.subList.setVisibility(View.VISIBLE);
            } else {
                historyViewHolder.subList.setTag(context.getString(R.string.Close));
                historyViewHolder.subList.setVisibility(View.GONE);
            }
        }
        return pView;
    }

    /**
     * In single mode, with A expanded and B tapped, A is set to false, selectedKey becomes B and B
     * flips if it has an entry; tapping B again collapses it. selectedKey is set even when B has
     * no entry.
     */
    public void toggleItem(int pPos) {
        //handle mode single
        if (mode == MODE_SINGLE) {
            if (!selectedKey.equals("") && !selectedKey.equals(getItemName(pPos))) {
                expandedStates.put(selectedKey, false);
            }
            selectedKey = getItemName(pPos);
            if (expandedStates.containsKey(getItemName(pPos))) {
                selectedPosition = pPos;
                expandedStates.put(getItemName(pPos), expandedStates.get(getItemName(pPos)) == true ? false : true);
            }
            notifyDataSetChanged();
        } else {
            //handle mode multi
            checkedItems.put(getItemName(pPos), Boolean.TRUE.equals(checkedItems.get(getItemName(pPos))) ? false : true);
            notifyDataSetChanged();
        }
    }

    /**
     * MODE_SINGLE clears all checks. Any other value seeds every current item as unchecked.
     */
    public void setMode(int pMode) {
        this.mode = pMode;
        if (pMode == MODE_SINGLE) {
            checkedItems.clear();
        } else {
            for (String item : items) {
                checkedItems.put(item, false);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the live map, so later toggles change what the caller holds.
     */
    public HashMap<String, Boolean> getCheckedStates() {
        return checkedItems;
    }

    public static boolean isXlsxFile(String path) {
        // (?i) makes only the extension case-insensitive and at least one character must come
        // before the dot: data.XLSX matches, data.xls and .xlsx do not.
        return path.matches("^.+\\.(?i)(xlsx)$");
    }

    /**
     * Created lazily once and then reused, since the filter reads the adapter's current fields.
     */
    public Filter getFilter() {
        if (filter == null) {
            filter = new HistoryFilter();
        }
        return filter;
    }

    private class HistoryFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            ArrayList<String> tempList = new ArrayList<>();
            // A null or empty constraint restores the unfiltered list, in the caller's original
            // order.
            if (constraint != null && constraint.length() > 0) {
                if (items != null) {
                    if (unfilteredItems == null) {
                        unfilteredItems = items;
                    }
                    if (unfilteredItems != null && unfilteredItems.size() > 0) {
                        for (String item : unfilteredItems) {
                            // Constraint and name are both uppercased, so matching ignores case,
                            // e.g. run matches Run12.
                            if (item.toUpperCase().contains(constraint.toString().toUpperCase())) {
                                tempList.add(item);
                            }
                        }
                        // A subItems key is added when any of its sub names matches, whether or
                        // not it is in the unfiltered list; the break stops after the first match.
                        for (String key : subItems.keySet()) {
                            for (String subItem : subItems.get(key)) {
                                if (!tempList.contains(key) && subItem.toUpperCase().contains(constraint.toString().toUpperCase())) {
                                    tempList.add(key);
                                    break;
                                }
                            }
                        }
                    }
                }
                // Sorting and then reversing gives descending order, e.g. [b, a, c] becomes [c, b,
                // a].
                Collections.sort(tempList);
                Collections.reverse(tempList);
                results.count = tempList.size();
                results.values = tempList;
            } else {
                results.count = unfilteredItems.size();
                results.values = unfilteredItems;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Filter delivers results on the UI thread; after the swap, positions index the new
            // list.
            items = (ArrayList<String>) results.values;
            if (items != null) {
                notifyDataSetChanged();
            }
        }
    }
}
