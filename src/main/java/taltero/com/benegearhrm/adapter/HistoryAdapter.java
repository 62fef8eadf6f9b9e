/*
 * Shows a filterable list of record names, each with an expandable group of sub entries taken from
 * childStates. Tapping a sub entry reads the first spreadsheet in the cache folder whose file name
 * contains both names. Each sheet becomes one line with a date, a time and a type, and these lines
 * are cached in loadedRecords for later taps. The share icon sends every cache file matching the
 * row's name to a chooser. toggleSelection and setSelectionMode switch between expanding one row
 * at a time and check marks on many rows. HistoryFilter swaps items for a matching subset while
 * unfilteredItems keeps the full list.
 */
package taltero.com.benegearhrm.adapter;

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

import taltero.com.benegearhrm.R;
import taltero.com.benegearhrm.Utils.AppConstants;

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

public class HistoryAdapter extends BaseAdapter {

    private Context context;

    /**
     * Check state per name, used only in MODE_MULTIPLE; setSelectionMode fills or clears it.
     */
    private HashMap<String, Boolean> checkedItems = new HashMap<>();

    private HashMap<String, Boolean> expandedState;

    /**
     * First sub view created for each name and sub name pair; later binds add nothing for pairs
     * already present.
     */
    private HashMap<String, HashMap<String, View>> subViews = new HashMap<>();

    private HistoryFilter filter;

    public static int MODE_SINGLE = 1;
    public static int MODE_MULTIPLE = 2;

    private int selectionMode = MODE_SINGLE;

    /**
     * The list currently shown; publishResults replaces it with each filter result.
     */
    private ArrayList<String> items;

    /**
     * Starts as the same list object as items and is what an empty filter constraint restores.
     */
    private ArrayList<String> unfilteredItems;

    private HashMap<String, HashMap<String, Boolean>> childStates;

    private HashMap<String, ArrayList<String>> recordIndex;

    /**
     * Refers to the same map as recordIndex.
     */
    private HashMap<String, ArrayList<String>> sourceRecords;

    /**
     * Spreadsheet lines already read, keyed by name and then sub name, so later taps skip the
     * files.
     */
    private HashMap<String, HashMap<String, ArrayList<String>>> loadedRecords = new HashMap<>();

    /**
     * Name last expanded in MODE_SINGLE; "" means none yet.
     */
    private String selectedName = "";

    private View placeholderView = null;

    public HistoryAdapter(Context context, HashMap<String, Boolean> expandedState, ArrayList<String> items, HashMap<String, HashMap<String, Boolean>> childStates, HashMap<String, ArrayList<String>> recordIndex) {
        this.context = context;
        this.expandedState = expandedState;
        this.items = items;
        this.unfilteredItems = items;
        this.childStates = childStates;
        this.recordIndex = recordIndex;
        this.sourceRecords = recordIndex;
    }

    @Override
    public int getCount() {

        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return getNameAt(i);
    }

    public String getNameAt(int position) {
        // A position past the end of the current list yields "" instead of throwing.
        return position < items.size() ? items.get(position) : "";
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {

        HistoryViewHolder holder = null;

        if (view == null) {

            holder = new HistoryViewHolder();

            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.history_list_sub_level, null);

            holder.checkBox = view.findViewById(R.id.cb_History_Select);
            holder.title = view.findViewById(R.id.tv_History_Title);

            holder.shareIcon = view.findViewById(R.id.iv_History_Share);
            holder.shareIcon.setVisibility(View.VISIBLE);
            holder.subList = view.findViewById(R.id.ll_History_Sub_ListView);
            holder.subList.setTag(context.getString(R.string.Close));
            holder.subList.setVisibility(View.GONE);

            view.setTag(holder);

        } else {

            holder = (HistoryViewHolder) view.getTag();
        }

        // A recycled row still holds the previous row's sub entries, so they are removed and
        // rebuilt for this position on every bind.
        holder.subList.removeAllViews();

        if(childStates.containsKey(getNameAt(position))) {

            for (final String subName : childStates.get(getNameAt(position)).keySet()) {

                final View subView = LayoutInflater.from(context).inflate(R.layout.history_list_sub_level, null);
                subView.findViewById(R.id.ll_History_Sub_ListView).setTag(context.getString(R.string.Close));
                subView.findViewById(R.id.ll_History_Sub_ListView).setVisibility(View.GONE);

                // Each sub entry reuses the row layout, and its own nested list holds the record
                // lines loaded on tap.
                final LinearLayout subLayout = subView.findViewById(R.id.ll_History_Sub_ListView);

                TextView title = subView.findViewById(R.id.tv_History_Title);
                title.setText(subName);

                if (!subViews.containsKey(getNameAt(position)))
                    subViews.put(getNameAt(position), new HashMap<String, View>());
                if (!subViews.get(getNameAt(position)).containsKey(subName))
                    subViews.get(getNameAt(position)).put(subName, subView);

                holder.subList.addView(subView);

                subView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // In effect this is true only when the name and sub name both have a cache
                        // entry with at least one line. An empty entry, for example after a failed
                        // read, falls to the else branch and scans the folder again.
                        if (loadedRecords.containsKey(getNameAt(position)) &&
                                (!loadedRecords.containsKey(getNameAt(position)) ||
                                        (loadedRecords.get(getNameAt(position)).containsKey(subName) && loadedRecords.get(getNameAt(position)).get(subName).size() != 0))) {

                            // A later tap shows the cached lines in place of those already shown.
                            subLayout.removeAllViews();

                            // Rebuilds the lines from the cache rather than rereading the
                            // spreadsheet.
                            for (int i = 0; i < loadedRecords.get(getNameAt(position)).get(subName).size(); i++) {

                                View typeView = LayoutInflater.from(context).inflate(R.layout.history_record_type_list_item, null);

                                TextView typeTextView = typeView.findViewById(R.id.tv_History_RecordType);
                                typeTextView.setText(loadedRecords.get(getNameAt(position)).get(subName).get(i));
                                subLayout.addView(typeView);
                            }

                        } else {

                            // Creates the cache slots first so that lines read below can be
                            // appended to them.
                            if(!loadedRecords.containsKey(getNameAt(position)))
                                loadedRecords.put(getNameAt(position), new HashMap<String, ArrayList<String>>());

                            if(!loadedRecords.get(getNameAt(position)).containsKey(subName))
                                loadedRecords.get(getNameAt(position)).put(subName, new ArrayList<String>());

                            File rootFolder = new File(AppConstants.CACHE_DIR);

                            File[] files = rootFolder.listFiles();
                            // Sorts with the shared descending file-name comparator, so the first
                            // match reached is the one that comparator places first.
                            Arrays.sort(files, new AppConstants.FileNameDescComparator());

                            if (files.length > 0) {

                                for (File file : files) {

                                    // Both the row's name and the sub name must occur as
                                    // substrings of the file name.
                                    if (file.getName().toString().contains(getNameAt(position)) && file.getName().toString().contains(subName)) {

                                        try {

                                            FileInputStream fis = new FileInputStream(file.getPath());
                                            Workbook wb;

                                            // Names ending in .xlsx, in any letter case, go
                                            // through WorkbookFactory; any other file is opened as
                                            // an older binary workbook through POIFSFileSystem.
                                            if (isXlsxFile(file.getPath())) {

                                                wb = WorkbookFactory.create(new FileInputStream(file.getPath()));

                                            } else {

                                                POIFSFileSystem fileSystem = new POIFSFileSystem(fis);
                                                wb = new HSSFWorkbook(fileSystem);
                                            }

                                            for (int i = 0; i < wb.getNumberOfSheets(); i++) {

                                                Sheet sheet = wb.getSheetAt(i);

                                                // Keeps only the text before the first underscore,
                                                // so a sheet named "HR_2" yields the type "HR".
                                                String sheetName = sheet.getSheetName().toString().contains("_") ?
                                                        sheet.getSheetName().toString().substring(0, sheet.getSheetName().toString().indexOf("_"))
                                                        : sheet.getSheetName().toString();

                                                // Cells 1 and 2 of the first row hold the date and
                                                // the time; they are joined with a space, parsed in
                                                // GMT_DATE_TIME_FORMAT and written back out in
                                                // DATE_TIME_FORMAT.
                                                String date = sheet.getRow(0).getCell(1).toString();
                                                String time = sheet.getRow(0).getCell(2).toString();

                                                Date datetime = AppConstants.GMT_DATE_TIME_FORMAT.parse(date + " " + time);

                                                // Each sheet adds one cached line, which is shown
                                                // right away as the last item in the list.
                                                loadedRecords.get(getNameAt(position)).get(subName).add(AppConstants.DATE_TIME_FORMAT.format(datetime) + " " + sheetName);

                                                View typeView = LayoutInflater.from(context).inflate(R.layout.history_record_type_list_item, null);
                                                TextView typeTextView = typeView.findViewById(R.id.tv_History_RecordType);
                                                typeTextView.setText(loadedRecords.get(getNameAt(position)).get(subName).get(loadedRecords.get(getNameAt(position)).get(subName).size() - 1));
                                                subLayout.addView(typeView);
                                            }

                                            // Only the first matching file is read; each catch
                                            // below also stops the scan, so a failing file is not
                                            // followed by the next match.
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
                        }

                        // Opens the sub entry's line list whether or not any lines were found.
                        subView.findViewById(R.id.ll_History_Sub_ListView).setVisibility(View.VISIBLE);
                    }
                });
            }
        }

        holder.shareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ArrayList<Uri> listUri = new ArrayList<>();
                File rootFolder = new File(AppConstants.CACHE_DIR);

                File[] files = rootFolder.listFiles();
                Arrays.sort(files, new AppConstants.FileNameDescComparator());

                if (files.length > 0) {

                    for (File file : files) {

                        // Unlike a sub entry's tap, sharing takes every file whose name contains
                        // the row's name, not just the first.
                        if (file.getName().toString().contains(getNameAt(position))) {
                            // From Android N on, the file is wrapped in a content URI from the
                            // FileProvider registered under the package name plus ".provider";
                            // older versions pass a plain file URI.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                listUri.add(FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file));
                            } else {
                                listUri.add(Uri.fromFile(file));
                            }
                        }
                    }
                }

                //prepare to share the file to target app:
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);

                // Lets the receiving app read the content URIs added above.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                shareIntent.setType("text/plain");

                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, listUri);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getNameAt(position) + " Record Data");

                Intent chooser = Intent.createChooser(shareIntent, context.getString(R.string.Share));
                // NEW_TASK is needed because context may not be an Activity, and starting an
                // activity from a non-Activity context requires it.
                chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(chooser);
            }
        });

        // The check box is hidden in any mode other than MODE_MULTIPLE.
        if (selectionMode == MODE_MULTIPLE) {

            holder.checkBox.setVisibility(View.VISIBLE);

            // A name without an entry, e.g. one the filter hid when MODE_MULTIPLE was set, is
            // unchecked.
            if (Boolean.TRUE.equals(checkedItems.get(getNameAt(position)))) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }

        }else{

            holder.checkBox.setVisibility(View.GONE);
        }

        holder.title.setText(getNameAt(position));

        // A name with no entry in expandedState leaves the sub list's tag and visibility as the
        // view already had them.
        if (expandedState.containsKey(getNameAt(position))) {

            if (expandedState.get(getNameAt(position))) {
                holder.subList.setTag(context.getString(R.string.Open));
                holder.subList.setVisibility(View.VISIBLE);

            } else {

                holder.subList.setTag(context.getString(R.string.Close));
                holder.subList.setVisibility(View.GONE);
            }
        }

        return view;
    }

    /**
     * In MODE_SINGLE this updates expandedState, the map the caller passed in, so the caller sees
     * every change. In MODE_MULTIPLE it flips the check mark instead.
     */
    public void toggleSelection(int position) {

        // For example, expanding A and then B sets A to false and flips B; tapping B again flips
        // it back. A name with no entry in expandedState still becomes selectedName but does not
        // expand.
        if(selectionMode == MODE_SINGLE) {

            if(!selectedName.equals("") && !selectedName.equals(getNameAt(position))) {

                expandedState.put(selectedName, false);
            }

            selectedName = getNameAt(position);

            if(expandedState.containsKey(getNameAt(position)))
                expandedState.put(getNameAt(position), !expandedState.get(getNameAt(position)));

            notifyDataSetChanged();

        }else {

            // A name without an entry counts as unchecked.
            checkedItems.put(getNameAt(position), !Boolean.TRUE.equals(checkedItems.get(getNameAt(position))));
            // The redraw lets getView pick up the new check mark.
            notifyDataSetChanged();
        }
    }

    /**
     * Any value other than MODE_SINGLE resets a false check mark for every name in the current,
     * possibly filtered list; MODE_SINGLE drops all check marks.
     */
    public void setSelectionMode(int mode) {

        selectionMode = mode;

        if (mode == MODE_SINGLE) {
            checkedItems.clear();

        } else {

            for (String item : items)
                checkedItems.put(item, false);
        }

        notifyDataSetChanged();
    }

    /**
     * Returns the live map rather than a copy, so the caller sees later toggles.
     */
    public HashMap<String, Boolean> getCheckedItems() {
        return checkedItems;
    }

    /**
     * Caches the child views of one row; getView stores it as the row's tag.
     */
    public static class HistoryViewHolder {
        private CheckBox checkBox;
        private TextView title;
        private ImageView shareIcon;
        private LinearLayout subList;
    }

    /**
     * Needs at least one character before ".xlsx" and ignores case in the extension: "log.XLSX"
     * matches, "log.xls" and ".xlsx" do not.
     */
    public static boolean isXlsxFile(String filename) {

        String pattern = "^.+\\.(?i)(xlsx)$";
        return filename.matches(pattern);
    }

    /**
     * Created on first use and reused afterwards.
     */
    public Filter getFilter() {

        if (filter == null)
            filter = new HistoryFilter();

        return filter;
    }

    /**
     * Matching is case-insensitive and substring-based against the full list, and results are
     * shown in reverse alphabetical order.
     */
    private class HistoryFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults results = new FilterResults();
            ArrayList<String> filtered = new ArrayList<>();

            // A null or empty constraint skips matching and restores the full list.
            if (constraint != null && constraint.length() > 0) {

                if (items != null) {
                    if (unfilteredItems == null)
                        unfilteredItems = items;

                    if (unfilteredItems != null && unfilteredItems.size() > 0) {

                        // Searches the full list, not the current filtered one.
                        for (String item : unfilteredItems) {

                            // Both sides are uppercased, so "run" matches "Running".
                            if (item.toUpperCase().contains(constraint.toString().toUpperCase())) {
                                filtered.add(item);
                            }
                        }

                        // Adds each recordIndex key not yet added that has at least one record
                        // containing the text, ignoring case.
                        for (String key : recordIndex.keySet()) {

                            // A key found here is added even if it is not in unfilteredItems.
                            for (String record : recordIndex.get(key)) {

                                if (!filtered.contains(key) && record.toUpperCase().contains(constraint.toString().toUpperCase())) {
                                    filtered.add(key);
                                    break;
                                }
                            }
                        }
                    }
                }

                // Sorting and then reversing gives descending order; for example, "A", "C", "B"
                // becomes "C", "B", "A".
                Collections.sort(filtered);
                Collections.reverse(filtered);

                results.count = filtered.size();
                results.values = filtered;

            } else {

                results.count = unfilteredItems.size();
                results.values = unfilteredItems;
            }

            return results;
        }


        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // A null result set leaves items null and skips the redraw.
            items = (ArrayList<String>) results.values;

            if(items != null)
                notifyDataSetChanged();
        }
    }
}
