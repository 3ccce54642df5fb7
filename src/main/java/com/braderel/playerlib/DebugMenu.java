/*
 * Builds the debug context menu and applies its clicks to shared AppSettings fields. Until
 * debugUnlocked is set it offers only an unlock entry. Once unlocked, it lists device and build
 * information, the received config JSON, reception statistics choices and editors for advanced
 * settings. Each checkable item id is groupId * 100000 + option, and toggleDebugOption reverses
 * that formula, so ids and groups must change together. Text settings and help are handled by
 * listeners set on their own items.
 */
package com.braderel.playerlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import java.util.ArrayList;

import org.json.JSONObject;


class DebugMenu {

    /**
     * Group 3 toggles one bit, groups 4 and 5 change nothing, and group 6 flips file logging.
     * Group -1 (submenu headers and Help) is ignored. Any other group stores the decoded option as
     * its single selection. Example: "Current channel" is id 99999 in group 1, giving 99999 -
     * 100000 = -1.
     */
    public static void toggleDebugOption(MenuItem item){
        /* Item ids are built as groupId * 100000 + option */
        int option = item.getItemId() - (100000 * item.getGroupId());

        // Example: "Retransmit Pipeline" decodes to 2. With debugOptions[3] at 5 that bit is
        // clear, so it becomes 7, and a second click restores 5.
        if(item.getGroupId() == 3){
            /* Options group holds bit flags */
            if((AppSettings.debugOptions[item.getGroupId()] & option) != 0) {
                /* Option is set, disable it */
                AppSettings.debugOptions[item.getGroupId()] &= ~option;
            } else {
                /* Option is not set, enable it */
                AppSettings.debugOptions[item.getGroupId()] |= option;
            }
        } else if (item.getGroupId() != -1) {
            switch (item.getGroupId()){
                case 4:
                case 5:
                    break;
                case 6:
                    AppSettings.loggingToFile = !AppSettings.loggingToFile;
                    break;
                default:
                    // Groups 0, 1 and 2 reach this branch. The new value replaces the old one,
                    // matching the exclusive check groups the menu builds.
                    AppSettings.debugOptions[item.getGroupId()] = option;
                    break;
            }
        }
    }

    /**
     * v and menuInfo are not read. Every value shown is read from AppSettings at the moment the
     * menu is built.
     */
    public static void buildDebugMenu(final Activity activity, ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo menuInfo, SponsorInfo sponsorInfo) {
        final ArrayList<MenuItem> menuItems = new ArrayList<>();
        MenuItem mi;

        contextMenu.setHeaderTitle("Debug Menu");

        if(!AppSettings.debugUnlocked){
            mi = contextMenu.add(6, 600004, 0, "Unlock debug");
            // Returning true, as every listener in this menu does, consumes the click so it is not
            // passed on to the activity's context item handling.
            mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    PlayerUtils.showTextInputDialog(activity, new PlayerUtils.TextCallback() {
                        @Override
                        public void accept(String input) {
                            try {
                                // Only the lowercased result of md5Hex on the input is stored, and
                                // checkDebugUnlock judges it. Any exception from hashing or
                                // checking is swallowed.
                                AppSettings.debugUnlock = PlayerUtils.md5Hex(input).toLowerCase();
                                AppSettings.checkDebugUnlock();
                            } catch (Exception e) {
                            }
                        }
                    }, "Unlock", "");
                    return true;
                }
            });
        } else {

            /* Informations */
            SubMenu subMenuInfo = contextMenu.addSubMenu(-1, -100, 0, "Informations");
            // Info items take even orders 0 to 14 and ids of 400000 + order in group 4, which
            // toggleDebugOption ignores. The JSON lines then start at order 16, after these.
            subMenuInfo.add(4, 400000, 0, "Model : " + com.braderel.coreplayer.PlayerUtils.getDeviceModel());
            subMenuInfo.add(4, 400002, 2, "Android : " + com.braderel.coreplayer.PlayerUtils.getOsVersion() + " / API " + Build.VERSION.SDK_INT);
            subMenuInfo.add(4, 400004, 4, "AppVersion : " + activity.getResources().getString(AppStrings.appVersion));
            subMenuInfo.add(4, 400006, 6, "UUID : " + com.braderel.coreplayer.PlayerUtils.getDeviceId(activity));
            subMenuInfo.add(4, 400008, 8, "Android Commit : " + activity.getResources().getString(AppStrings.androidCommit));
            subMenuInfo.add(4, 400010, 10, "Generic Commit : " + activity.getResources().getString(AppStrings.genericCommit));
            subMenuInfo.add(4, 400012, 12, "NDK : " + activity.getResources().getString(AppStrings.ndkVersion));
            subMenuInfo.add(4, 400014, 14, "SDK : " + activity.getResources().getString(AppStrings.sdkVersion));

            JSONObject json = sponsorInfo.getCorePlayer().getConfigJson();
            if (json != null) {
                int idx = 16;

                try {
                    /* One entry per line of the indented json */
                    for (String line : json.toString(4).split("\n")) {
                        subMenuInfo.add(4, 400000 + idx, idx, line);
                        idx++;
                    }
                } catch (Exception e) {
                }
            } else {
                subMenuInfo.add(4, 400016, 16, "No JSON received.");
            }

            /* Reception Stats */
            SubMenu subMenuStats = contextMenu.addSubMenu(-1, -101, 1, "Reception Stats");

            SubMenu subMenuStatsType = subMenuStats.addSubMenu(-1, -100, 0, "Content type");
            // Items of groups 0 to 2 are collected so they can be made checkable and pre-checked
            // below. Decoded options: Video 1, Audio 3; All channels 0, Current channel -1; Time
            // 0, 1, 10 and 100.
            menuItems.add(subMenuStatsType.add(0, 1, 0, "Video"));
            menuItems.add(subMenuStatsType.add(0, 3, 1, "Audio"));
            subMenuStatsType.setGroupCheckable(0, true, true);

            SubMenu subMenuStatsChannel = subMenuStats.addSubMenu(-1, -101, 1, "Channel");
            menuItems.add(subMenuStatsChannel.add(1, 100000, 0, "All channels"));
            menuItems.add(subMenuStatsChannel.add(1, 99999, 1, "Current channel"));
            subMenuStatsChannel.setGroupCheckable(1, true, true);

            SubMenu subMenuStatsTime = subMenuStats.addSubMenu(-1, -102, 2, "Time");
            menuItems.add(subMenuStatsTime.add(2, 200000, 0, "From start"));
            menuItems.add(subMenuStatsTime.add(2, 200001, 1, "Last FEC"));
            menuItems.add(subMenuStatsTime.add(2, 200010, 2, "Last 10 FECs"));
            menuItems.add(subMenuStatsTime.add(2, 200100, 3, "Last 100 FECs"));
            subMenuStatsTime.setGroupCheckable(2, true, true);

            SubMenu subMenuOptions = subMenuStats.addSubMenu(-1, -103, 3, "Options");
            // Powers of two make each option an independent bit of debugOptions[3]. This group is
            // checkable but not exclusive, and its items stay out of menuItems.
            MenuItem absoluteItem = subMenuOptions.add(3, 300001, 0, "Absolute Values");
            MenuItem repipeItem = subMenuOptions.add(3, 300002, 1, "Retransmit Pipeline");
            MenuItem timelineItem = subMenuOptions.add(3, 300004, 2, "Packetloss Timeline");
            subMenuOptions.setGroupCheckable(3, true, false);

            absoluteItem.setChecked((AppSettings.debugOptions[3] & 1) != 0);
            repipeItem.setChecked((AppSettings.debugOptions[3] & 2) != 0);
            timelineItem.setChecked((AppSettings.debugOptions[3] & 4) != 0);

            for (MenuItem i : menuItems) {
                i.setCheckable(true);
            }

            // Only checks the item whose decoded option equals its group's stored value, and never
            // unchecks any. Options differ within each group, so at most one item per group is
            // checked. Example: debugOptions[2] == 100 checks Last 100 FECs.
            for (MenuItem i : menuItems) {
                boolean check = (AppSettings.debugOptions[i.getGroupId()] == i.getItemId() - (100000 * i.getGroupId()));

                if (check) {
                    i.setChecked(check);
                }
            }

            /* Advanced */
            SubMenu subMenuAdvanced = contextMenu.addSubMenu(-1, -102, 2, "Advanced");
            // This item has no listener of its own; toggleDebugOption flips loggingToFile for any
            // group 6 item.
            mi = subMenuAdvanced.add(6, 600000, 0, "Log to file");
            mi.setCheckable(true);
            mi.setChecked(AppSettings.loggingToFile);
            mi = subMenuAdvanced.add(6, 600001, 1, "Logcat args");
            mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    PlayerUtils.showTextInputDialog(activity, new PlayerUtils.TextCallback() {
                        @Override
                        public void accept(String input) {
                            // The input replaces the arguments exactly as typed. The dialog opens
                            // pre-filled with the current value.
                            AppSettings.logcatArgs = input;
                        }
                    }, "Logcat arguments", AppSettings.logcatArgs);
                    return true;
                }
            });
            mi = subMenuAdvanced.add(6, 600002, 2, "JSON IP");
            mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    PlayerUtils.showTextInputDialog(activity, new PlayerUtils.TextCallback() {
                        @Override
                        public void accept(String input) {
                            // The typed address becomes both the listening IP and its fallback.
                            AppSettings.jsonListeningIp = input;
                            AppSettings.jsonListeningIpFallback = AppSettings.jsonListeningIp;
                        }
                    }, "Set IP", AppSettings.jsonListeningIp);
                    return true;
                }
            });
            mi = subMenuAdvanced.add(6, 600003, 3, "Acme Events project");
            mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    PlayerUtils.showTextInputDialog(activity, new PlayerUtils.TextCallback() {
                        @Override
                        public void accept(String input) {
                            // Input that is not a whole number, such as "abc" or an empty entry,
                            // leaves id at 0, so the project id is set to 0.
                            int id = 0;
                            try {
                                id = Integer.parseInt(input);
                            }catch (NumberFormatException e){
                            }
                            AppSettings.vogoEventsProjectId = id;
                        }
                    }, "Set Acme Events project", String.valueOf(AppSettings.vogoEventsProjectId));
                    return true;
                }
            });

            /* Help */
            mi = contextMenu.add(-1, -103, 3, "Help");
            mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // A null positive-button listener means OK only dismisses the dialog.
                    new AlertDialog.Builder(activity)
                            .setTitle("Help")
                            .setMessage(activity.getResources().getString(AppStrings.debugHelp))
                            .setPositiveButton("OK", null)
                            .show();
                    return true;
                }
            });
        }
    }
}
