// Part of the replacement attendance server (stubs/server), for tests and local runs:
// the WordPress admin-ajax actions the app posts to <SERVER_URL>wp-admin/admin-ajax.php.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/*
 * What each action gets and what the app's parser reads. Every parser is a strict
 * android.util.JsonReader: no nulls; "skip" means the parser skips unknown keys, "exact" means any
 * other key breaks it; (b) nextBoolean, (i) nextInt, the rest nextString. An HTTP status of 400 or
 * more makes the app's getInputStream throw, so a refusal the user must read comes with 200.
 *
 * action                              fields in                              answer (HTTP 200 unless told)
 * authorize_use_device                app_id, upass                          {status:"1",message,ID,name,URL} | {status:"0",error_message}   skip
 * authorize_via_passcode              passcode                               {status:"1"|"0",passcode,message}                       exact
 * authorize_user (include_staff_access=yes), authorize_staff_access
 *                                     uname, upass                           {status:"1",ID,name,wp_userid,qr_entry_id,qr_photo_url,
 *                                                                             qr_user_role,qr_user_branch,qr_org_name,allowed_access}
 *                                                                            | {status:"0",error_message}                             skip
 * get_employees_new                   with_eids, user_mode, mac, iid         [{entry_id,staff_id,staff_name,staff_role,allow_user_mode(i),
 *                                                                             allow_user_log(i),emp_status (numeric text),k_ids,last_modify}]
 *                                                                            (any other key is read as last_modify)
 * get_app_settings                    dev_iid                                [{settings_key,settings_value}]                          exact
 * get_events                          -                                      [{entry_id(i),event_name,event_venue,organizer,address,duration,notes}]
 * get_registrants                     event-id, event-name                   [{entry_id(i),firstname,middlename,lastname,ID,birthdate,gender,
 *                                                                             address1,address2,state,country,company,position,mobile,email,notes}]
 * app_get_log_data                    e_id, selection (month|day_of_month), date (yyyy-MM-dd)
 *                                                                            {status(b),message,log_data:[{the_date,log_mode}]}       exact at top
 * bulk_upload_attendance2             staff_id[] the_date[] log_mode[] staff_image[] loc_id[] device[] op_mode[] cc1[] cc2[] e_id[]
 *                                     (+ app_version[] iid[] att_id[] gps[] loc_name[])  {status(b),message}                          exact
 * upload_attendance                   the same fields without []             {status(b),message}                                     status only
 * upload_attendance_zip2              zip_data, file_name; zip "log_data" = {"<mac>":[rows]}   {status(b),message}                   status only
 * upload_image_new                    image_data, file_name, staff_id, e_id  {status(b),message}                                     exact
 * upload_image                        the same                               {status(b),message}                                     status only
 * upload_img_cleanup_zip              zip_data, file_name; zip img/<name>, "log_data" = [{e_id,staff_id,staff_image}]   status only
 * force_upload_img_zip                the same                               ["<image file name>", ...] the names it stored
 * check_broken_link_images            device, iid, with_eids                 [{id,image,eid}] uploaded rows whose image never came  exact
 * upload_event_logs_zip               zip_data, file_name, server, mac, qrv, iid  {status(b),message}                               exact
 * upload_error_zip                    the same (attendance-server.example, attendance-upload.example)   status only
 * upload_device_info                  dvc brd mdl prd mfr mac osv osc qrv osn loc storage_total storage_unused device_id   status only
 * send_device_storage_info, update_sync_date, upload_restricted_log_attempts ({status(b),message}),
 * bulk_upload_restricted_log_attempts (zip like upload_attendance_zip2)      status only
 * check_pending_execution_commands    mac_id, iid                            [{id,name,slug,date_from,date_to,log_type}]              skip
 * confirm_receipt_execution_commands  cid[], mac_id[], iid[]                 status only (pending -> confirmed)
 * command_execution_completed         mac_id, iid, cid                       status only (-> completed)
 * update_password                     uname, oldpass, newpass                {status:"1"|"0",message}                                exact
 * upload_image_profile                image_data, file_name, uname, upass    {status:"1"|"0",message}                                exact
 * get_user_notifications              eid                                    [{id (an int as text),type ("request"|"message"),title,message,date_created,status, a request's date_from,date_to}]  skip
 * get_latest_app_info (attendance-app.example)  target_app                   {app_version,min_android_version,min_api_version,download_url}
 * get_subscription_info (subscriptions.example) assigned_url                 HTTP 403 always: the licence check is refused
 * anything else                                                              HTTP 400 "0", as WordPress answers an unknown action
 *
 * Base64 fields (image_data, zip_data) arrive unencoded with line breaks; form decoding turns
 * their "+" into spaces, so both are undone before decoding.
 */
final class Actions {
    /**
     * This holds the data file and the saved state behind every action. handle holds the store's
     * lock while an action runs, so two requests through this object never interleave their reads
     * and writes.
     */
    private final Store store;

    Actions(Store store) { this.store = store; }

    /** One admin-ajax POST. base is "https://<host as reached>/". */
    ReplacementServer.Reply handle(String host, String base, Map<String, List<String>> f) throws IOException {
        // When no action field came, one gives "", which falls to the default branch and is
        // answered with 400.
        String action = one(f, "action");
        // Any request to the subscription host, and any get_subscription_info, is refused with 403
        // before the store is locked. The message names the assigned_url sent, or nothing if that
        // field is absent.
        if (host.equals("subscriptions.example") || action.equals("get_subscription_info"))
            return json(403, status(0, "No active subscription for " + one(f, "assigned_url")));
        // All other actions run under the store's lock, so the load, change and save steps of one
        // request finish before those of the next request through handle begin.
        synchronized (store) {
            // Action names are matched exactly and case-sensitively. Several pairs of names share
            // one handler: the two attendance uploads, the two image uploads and the two user
            // authorisations.
            switch (action) {
                case "authorize_use_device": return authorizeDevice(f, base);
                case "authorize_via_passcode": return passcode(f);
                case "authorize_user":
                // The flag only adds the allowed_access check. include_staff_access is never read,
                // so authorize_user with it is answered like plain authorize_user.
                case "authorize_staff_access": return authorizeUser(f, base, action.equals("authorize_staff_access"));
                case "get_employees_new": return ok(employees());
                case "get_app_settings": return ok(settings());
                case "get_events": return ok(events());
                case "get_registrants": return ok(registrants(one(f, "event-id")));
                case "app_get_log_data": return ok(logData(f));
                case "bulk_upload_attendance2":
                // formRows turns name[] arrays into one row per index, or plain fields into a
                // single row. The count in the message is the number of rows sent, not the number
                // of new ones.
                case "upload_attendance": return ok(status(true, addRows("attendance", formRows(f)) + " attendance rows saved"));
                case "upload_restricted_log_attempts": return ok(status(true, addRows("restricted_attempts", formRows(f)) + " attempts saved"));
                case "upload_attendance_zip2": return ok(status(true, zipRows("attendance", f) + " attendance rows saved"));
                case "bulk_upload_restricted_log_attempts": return ok(status(true, zipRows("restricted_attempts", f) + " attempts saved"));
                case "upload_image_new":
                case "upload_image": return image(f);
                // Both zip image actions unpack the same way. This one answers only a count, while
                // force_upload_img_zip answers the list of stored names.
                case "upload_img_cleanup_zip": return ok(status(true, imageZip(f).size() + " images saved"));
                case "force_upload_img_zip": return ok(imageZip(f));
                case "check_broken_link_images": return ok(brokenImages(one(f, "device"), one(f, "iid")));
                case "upload_event_logs_zip": return ok(logZip("event_logs", f));
                case "upload_error_zip": return ok(logZip("error_logs", f));
                // Device info is keyed by device_id, or by mac when device_id is empty or absent.
                // A later report from the same device replaces the earlier one.
                case "upload_device_info": return ok(keep("device_info", one(f, "device_id").isEmpty() ? one(f, "mac") : one(f, "device_id"), f));
                case "send_device_storage_info": return ok(keep("storage_info", one(f, "info"), f));
                case "update_sync_date": return ok(keep("sync_dates", one(f, "settings_value"), f));
                case "check_pending_execution_commands": return ok(pendingCommands(one(f, "mac_id"), one(f, "iid")));
                case "confirm_receipt_execution_commands": return ok(confirmCommands(f));
                // Completion writes to the same per-device state map as confirmation. commandDone
                // keeps completed from being overwritten.
                case "command_execution_completed": return ok(commandDone(one(f, "cid"), one(f, "mac_id"), one(f, "iid"), "completed"));
                case "update_password": return ok(updatePassword(f));
                case "upload_image_profile": return ok(profilePhoto(f));
                case "get_user_notifications": return ok(notifications(one(f, "eid")));
                case "get_latest_app_info": return latestApp(one(f, "target_app"));
                default: return new ReplacementServer.Reply(400, "text/plain", "0".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    // ---- authorisation ----

    private ReplacementServer.Reply authorizeDevice(Map<String, List<String>> f, String base) {
        // Devices are tried in data-file order and the first whose app_id and password both match
        // wins. A later entry with a duplicate app_id is therefore never reached.
        for (Object o : store.list("devices")) {
            Map<String, Object> d = Json.obj(o);
            if (Json.str(d.get("app_id")).equals(one(f, "app_id")) && Json.str(d.get("password")).equals(one(f, "upass"))) {
                Map<String, Object> m = status("1", "Device authorized.");
                // getOrDefault falls back to the app_id only when the device entry has no id key
                // at all.
                m.put("ID", Json.str(d.getOrDefault("id", d.get("app_id"))));
                m.put("name", Json.str(d.get("name")));
                String url = Json.str(d.get("url"));
                // An empty url sends the app back to this server at the address it used, so a
                // device without its own URL keeps talking to the same host.
                m.put("URL", url.isEmpty() ? base : url);
                return ok(m);
            }
        }
        return ok(refusal("Invalid App ID or password."));
    }

    private ReplacementServer.Reply passcode(Map<String, List<String>> f) {
        String code = one(f, "passcode");
        for (Object o : store.list("kiosk_passcodes")) {
            // The empty check stops an empty passcode from matching an empty entry in
            // kiosk_passcodes.
            if (!code.isEmpty() && Json.str(o).equals(code)) {
                Map<String, Object> m = status("1");
                m.put("passcode", code);
                m.put("message", "Passcode accepted.");
                return ok(m);
            }
        }
        // A refusal carries the same three keys as an acceptance, with passcode set to empty text.
        Map<String, Object> m = status("0");
        m.put("passcode", "");
        m.put("message", "Invalid passcode.");
        return ok(m);
    }

    private ReplacementServer.Reply authorizeUser(Map<String, List<String>> f, String base, boolean staffAccess) {
        // The order of the checks decides the message: first an unknown name, then a wrong
        // password, then missing staff access.
        Map<String, Object> u = user(one(f, "uname"));
        if (u == null) return ok(refusal("Unknown username."));
        if (!password(u).equals(one(f, "upass"))) return ok(refusal("Incorrect password."));
        // Staff access needs allowed_access to be exactly the text 1. Any other value, or none, is
        // refused.
        if (staffAccess && !Json.str(u.get("allowed_access")).equals("1")) return ok(refusal("This account has no staff access."));
        Map<String, Object> m = status("1");
        m.put("ID", Json.str(u.get("id")));
        m.put("name", Json.str(u.get("name")));
        m.put("wp_userid", Json.str(u.get("wp_userid")));
        m.put("qr_entry_id", Json.str(u.get("entry_id")));
        m.put("qr_photo_url", base + "qrpho-photos/" + URLEncoder.encode(Json.str(u.get("login")), StandardCharsets.UTF_8) + ".jpg");
        m.put("qr_user_role", Json.str(u.get("role")));
        m.put("qr_user_branch", Json.str(u.get("branch")));
        m.put("qr_org_name", Json.str(u.get("organisation")));
        m.put("allowed_access", Json.str(u.get("allowed_access")));
        return ok(m);
    }

    /**
     * Searches the users in data-file order and returns the first whose login is exactly equal, or
     * null when none matches.
     */
    Map<String, Object> user(String login) {
        for (Object o : store.list("users"))
            if (Json.str(Json.obj(o).get("login")).equals(login)) return Json.obj(o);
        return null;
    }

    /** A changed password (update_password) wins over the data file's. */
    private String password(Map<String, Object> u) {
        // Changed passwords are kept by login in the passwords state map and are not written into
        // the data file's user list.
        Object changed = store.stateMap("passwords").get(Json.str(u.get("login")));
        return changed != null ? Json.str(changed) : Json.str(u.get("password"));
    }

    private Map<String, Object> updatePassword(Map<String, List<String>> f) throws IOException {
        Map<String, Object> u = user(one(f, "uname"));
        // A missing user and a wrong old password get the same message, so the reply does not say
        // which check failed.
        if (u == null || !password(u).equals(one(f, "oldpass"))) return status("0", "Incorrect username or current password.");
        // The old password is checked first, so an empty newpass sent with a wrong oldpass reports
        // the password error.
        if (one(f, "newpass").isEmpty()) return status("0", "The new password is empty.");
        // The new password and its notification are both added to state before the one save that
        // follows.
        store.stateMap("passwords").put(Json.str(u.get("login")), one(f, "newpass"));
        notify(u, "Password changed", "Your password was changed.");
        store.save();
        return status("1", "Password updated.");
    }

    private Map<String, Object> profilePhoto(Map<String, List<String>> f) throws IOException {
        Map<String, Object> u = user(one(f, "uname"));
        if (u == null || !password(u).equals(one(f, "upass"))) return status("0", "Invalid username or password.");
        // An empty or absent image_data decodes to zero bytes, which is refused on the next line.
        byte[] img = base64(one(f, "image_data"));
        if (img.length == 0) return status("0", "No image data.");
        String login = Json.str(u.get("login"));
        // The file is named after the login, so each upload overwrites that user's earlier photo.
        // The sent file_name is only recorded in profile_photos.
        Files.write(store.file("profile", login + ".jpg"), img);
        store.stateMap("profile_photos").put(login, one(f, "file_name"));
        notify(u, "Profile photo updated", "Your profile photo was replaced.");
        store.save();
        return status("1", "Profile photo updated.");
    }

    private void notify(Map<String, Object> u, String title, String message) {
        // The app reads the id as an int and keeps one notification per id and type.
        List<Object> l = store.stateList("notifications");
        // The new id is one past the highest id in both the data file's and the saved
        // notifications, and ids that are not numbers count as 0. For example, data ids 3 and 7
        // with a saved 8 give 9.
        long id = 0;
        for (Object o : store.list("notifications")) id = Math.max(id, num(Json.obj(o).get("id"), 0));
        for (Object o : l) id = Math.max(id, num(Json.obj(o).get("id"), 0));
        Map<String, Object> n = new LinkedHashMap<>();
        n.put("id", Long.toString(id + 1));
        // eid ties the notification to the user's entry_id. notifications() matches that value
        // against the eid the app sends.
        n.put("eid", Json.str(u.get("entry_id")));
        n.put("type", "message");
        n.put("title", title);
        n.put("message", message);
        // Local time to the second with the T replaced by a space, as yyyy-MM-dd HH:mm:ss. When
        // the seconds are zero, LocalDateTime.toString leaves them out, giving yyyy-MM-dd HH:mm.
        n.put("date_created", java.time.LocalDateTime.now().withNano(0).toString().replace('T', ' '));
        n.put("status", "unread");
        l.add(n);
    }

    private List<Object> notifications(String eid) {
        List<Object> out = new ArrayList<>();
        // Data-file notifications come first, then the ones added at run time, each group in
        // stored order.
        List<Object> all = new ArrayList<>(store.list("notifications"));
        all.addAll(store.stateList("notifications"));
        for (Object o : all) {
            Map<String, Object> n = Json.obj(o);
            String to = Json.str(n.get("eid"));
            // A notification whose eid is * reaches every user.
            if (!to.equals(eid) && !to.equals("*")) continue;
            // pick fills absent keys, so every entry carries all eight keys, including date_from
            // and date_to for plain messages.
            out.add(pick(n, "id", "type", "title", "message", "date_created", "status", "date_from", "date_to"));
        }
        return out;
    }

    // ---- downloads from the data file ----

    private List<Object> employees() {
        List<Object> out = new ArrayList<>();
        for (Object o : store.list("employees")) {
            Map<String, Object> e = Json.obj(o);
            Map<String, Object> m = pick(e, "entry_id", "staff_id", "staff_name", "staff_role");
            // These two go out as JSON numbers for the parser's nextInt. When missing or not a
            // whole number, allow_user_mode defaults to 0 and allow_user_log to 1.
            m.put("allow_user_mode", num(e.get("allow_user_mode"), 0));
            m.put("allow_user_log", num(e.get("allow_user_log"), 1));
            // emp_status is sent as digits inside a string, with 1 as the default. A stored 2.0 is
            // not a whole long, so it becomes "1".
            m.put("emp_status", Long.toString(num(e.get("emp_status"), 1)));
            m.put("k_ids", Json.str(e.get("k_ids")));
            m.put("last_modify", Json.str(e.get("last_modify")));
            out.add(m);
        }
        return out;
    }

    private List<Object> settings() {
        List<Object> out = new ArrayList<>();
        // Each key of app_settings becomes one settings_key and settings_value pair, in the map's
        // own order. Every value is sent as text.
        for (Map.Entry<String, Object> e : Json.obj(store.data().get("app_settings")).entrySet()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("settings_key", e.getKey());
            m.put("settings_value", Json.str(e.getValue()));
            out.add(m);
        }
        return out;
    }

    private List<Object> events() {
        List<Object> out = new ArrayList<>();
        for (Object o : store.list("events")) {
            Map<String, Object> e = Json.obj(o);
            Map<String, Object> m = new LinkedHashMap<>();
            // entry_id is sent as a number for the parser's nextInt. A missing or non-numeric
            // entry_id goes out as 0.
            m.put("entry_id", num(e.get("entry_id"), 0));
            m.putAll(pick(e, "event_name", "event_venue", "organizer", "address", "duration", "notes"));
            out.add(m);
        }
        return out;
    }

    private List<Object> registrants(String eventId) {
        List<Object> out = new ArrayList<>();
        for (Object o : store.list("registrants")) {
            Map<String, Object> r = Json.obj(o);
            // Registrants are filtered by comparing their event_id as text with the event-id
            // field. The event-name field is never read.
            if (!Json.str(r.get("event_id")).equals(eventId)) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            // Like events, entry_id is numeric here, with 0 for a bad or missing value.
            m.put("entry_id", num(r.get("entry_id"), 0));
            m.putAll(pick(r, "firstname", "middlename", "lastname", "ID", "birthdate", "gender", "address1", "address2",
                    "state", "country", "company", "position", "mobile", "email", "notes"));
            out.add(m);
        }
        return out;
    }

    private ReplacementServer.Reply latestApp(String target) {
        // An empty target_app asks for the qrpho entry of latest_apps.
        Map<String, Object> a = Json.obj(Json.obj(store.data().get("latest_apps")).get(target.isEmpty() ? "qrpho" : target));
        // An unknown app gets 404. Its status is the JSON boolean false, unlike the text statuses
        // of the authorisation replies.
        if (a.isEmpty()) return json(404, status(false, "No such app: " + target));
        Map<String, Object> m = pick(a, "app_version", "min_android_version", "min_api_version");
        // download_url joins a fixed downloads base with the entry's file value.
        m.put("download_url", "https://vendor.example/downloads/" + Json.str(a.get("file")));
        return ok(m);
    }

    // ---- uploads kept in the store ----

    /** Rows of name[] fields by index; plain fields (upload_attendance) make one row. */
    private List<Map<String, Object>> formRows(Map<String, List<String>> f) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map.Entry<String, List<String>> e : f.entrySet()) {
            // Only the action field is left out. Every other field, known or not, ends up in the
            // rows.
            if (e.getKey().equals("action")) continue;
            // The [] suffix is dropped, so the bulk and single-row uploads yield the same keys.
            String key = e.getKey().endsWith("[]") ? e.getKey().substring(0, e.getKey().length() - 2) : e.getKey();
            for (int i = 0; i < e.getValue().size(); i++) {
                while (rows.size() <= i) rows.add(new LinkedHashMap<>());
                rows.get(i).put(key, e.getValue().get(i));
            }
        }
        return rows;
    }

    /** Rows from the "log_data" entry of a zip: {"<device mac>": [rows]}. */
    private int zipRows(String list, Map<String, List<String>> f) throws IOException {
        // The sent file name and the decoded bytes are handed to the store under the zips folder,
        // and the zip's entries come back by name.
        Map<String, byte[]> entries = store.unzip("zips", one(f, "file_name"), base64(one(f, "zip_data")));
        int n = 0;
        for (Map.Entry<String, Object> dev : Json.obj(Json.parse(Store.text(entries.get("log_data")))).entrySet()) {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Object o : Json.arr(dev.getValue())) {
                Map<String, Object> r = new LinkedHashMap<>();
                // Each value is turned into text, so numbers in the zip are kept as text just like
                // form uploads.
                for (Map.Entry<String, Object> e : Json.obj(o).entrySet()) r.put(e.getKey(), Json.str(e.getValue()));
                // device is set after the copy, so it overrides any device field in the row with
                // the mac the rows were listed under.
                r.put("device", dev.getKey());
                rows.add(r);
            }
            // The count adds up every row sent for each device, including rows that replaced older
            // ones.
            n += addRows(list, rows);
        }
        return n;
    }

    /** A row with the same staff_id, the_date and log_mode replaces the one sent before. */
    private int addRows(String list, List<Map<String, Object>> rows) throws IOException {
        List<Object> kept = store.stateList(list);
        for (Map<String, Object> r : rows) {
            // The identity key is staff_id, the_date and log_mode joined with |. Sending the same
            // three values twice for staff 12 leaves one row, the newer one, at the end of the
            // list.
            String key = Json.str(r.get("staff_id")) + "|" + Json.str(r.get("the_date")) + "|" + Json.str(r.get("log_mode"));
            // Earlier copies are removed before the add, so duplicates within one upload also
            // collapse to the last one. Otherwise the list keeps arrival order.
            kept.removeIf(o -> key.equals(Json.str(Json.obj(o).get("staff_id")) + "|" + Json.str(Json.obj(o).get("the_date")) + "|" + Json.str(Json.obj(o).get("log_mode"))));
            kept.add(r);
        }
        // One save covers the whole batch, and the return value counts the rows sent, not the new
        // ones.
        store.save();
        return rows.size();
    }

    private ReplacementServer.Reply image(Map<String, List<String>> f) throws IOException {
        byte[] img = base64(one(f, "image_data"));
        String name = Store.safeName(one(f, "file_name"));
        // The emptiness check uses the raw file_name, while the name from safeName is the one the
        // file is written and recorded under. This refusal uses HTTP 400, not a 200 with status
        // false.
        if (img.length == 0 || one(f, "file_name").isEmpty()) return json(400, status(false, "No image received."));
        Files.write(store.file("images", name), img);
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("staff_id", one(f, "staff_id"));
        meta.put("e_id", one(f, "e_id"));
        // Metadata is keyed by the stored name, the same key imageZip uses, so a later image of
        // that name replaces both the file and its entry.
        store.stateMap("images").put(name, meta);
        store.save();
        return ok(status(true, "Image " + name + " saved."));
    }

    /** Unpacks an image zip; answers the file names of the images it stored. */
    private List<Object> imageZip(Map<String, List<String>> f) throws IOException {
        Map<String, byte[]> entries = store.unzip("zips", one(f, "file_name"), base64(one(f, "zip_data")));
        List<Object> names = new ArrayList<>();
        for (String e : entries.keySet())
            if (e.startsWith("img/") && e.length() > 4) names.add(Store.safeName(e.substring(4)));
        // log_data is optional. Without it the images are still listed, but they get no staff_id
        // or e_id metadata.
        for (Object o : Json.arr(Json.parse(entries.containsKey("log_data") ? Store.text(entries.get("log_data")) : "[]"))) {
            Map<String, Object> r = Json.obj(o);
            String name = Store.safeName(Json.str(r.get("staff_image")));
            // Rows whose staff_image is not among the zip's images are skipped, so metadata is
            // recorded only for files that arrived.
            if (!names.contains(name)) continue;
            Map<String, Object> meta = new LinkedHashMap<>();
            meta.put("staff_id", Json.str(r.get("staff_id")));
            meta.put("e_id", Json.str(r.get("e_id")));
            store.stateMap("images").put(name, meta);
        }
        store.save();
        return names;
    }

    private List<Object> brokenImages(String device, String iid) {
        List<Object> out = new ArrayList<>();
        for (Object o : store.stateList("attendance")) {
            Map<String, Object> r = Json.obj(o);
            // A row belongs to the caller if its device equals the sent device, or if its iid
            // matches a non-empty sent iid. The emptiness test stops an empty iid from matching
            // every row that has no iid.
            boolean mine = Json.str(r.get("device")).equals(device) || (!iid.isEmpty() && Json.str(r.get("iid")).equals(iid));
            String img = Json.str(r.get("staff_image"));
            // Rows without an image, and rows whose image the store already holds, are left out.
            if (!mine || img.isEmpty() || store.hasImage(img)) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            // id carries the row's staff_id, not a row number.
            m.put("id", Json.str(r.get("staff_id")));
            m.put("image", img);
            m.put("eid", Json.str(r.get("e_id")));
            out.add(m);
        }
        return out;
    }

    private Map<String, Object> logData(Map<String, List<String>> f) {
        String date = one(f, "date");
        // For month, the yyyy-MM-dd date is cut to its first seven characters, yyyy-MM. Otherwise
        // the whole date is the prefix, so a the_date with a time still matches its day. An empty
        // date matches every row of the e_id.
        String prefix = one(f, "selection").equals("month") && date.length() >= 7 ? date.substring(0, 7) : date;
        List<Object> rows = new ArrayList<>();
        for (Object o : store.stateList("attendance")) {
            Map<String, Object> r = Json.obj(o);
            if (!Json.str(r.get("e_id")).equals(one(f, "e_id")) || !Json.str(r.get("the_date")).startsWith(prefix)) continue;
            rows.add(pick(r, "the_date", "log_mode"));
        }
        // status is a JSON boolean here, for the parser's nextBoolean.
        Map<String, Object> m = status(true, rows.size() + " logs");
        m.put("log_data", rows);
        return m;
    }

    private Map<String, Object> logZip(String folder, Map<String, List<String>> f) throws IOException {
        Map<String, byte[]> entries = store.unzip(folder, one(f, "file_name"), base64(one(f, "zip_data")));
        Map<String, Object> meta = new LinkedHashMap<>();
        // The five form fields are kept as sent, with absent ones as empty text, next to the names
        // of the zip's entries.
        for (String k : new String[]{"file_name", "server", "mac", "qrv", "iid"}) meta.put(k, one(f, k));
        meta.put("entries", new ArrayList<Object>(entries.keySet()));
        // Each upload is appended, so even a repeat of the same file name is kept as a new entry.
        store.stateList(folder).add(meta);
        store.save();
        return status(true, entries.size() + " log files saved");
    }

    /** Keeps every field of the request under list[key]. */
    private Map<String, Object> keep(String list, String key, Map<String, List<String>> f) throws IOException {
        Map<String, Object> m = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> e : f.entrySet())
            if (!e.getKey().equals("action")) m.put(e.getKey(), e.getValue().size() == 1 ? e.getValue().get(0) : new ArrayList<Object>(e.getValue()));
        // A report with the same key replaces the earlier one in that state map.
        store.stateMap(list).put(key, m);
        store.save();
        return status(true, "Saved");
    }

    // ---- server commands: pending -> confirmed -> completed ----

    private static String deviceKey(String cid, String mac, String iid) {
        // Commands are tracked per command and device, using the iid when one was sent and the mac
        // otherwise. The text null counts as no iid. For example, cid 7 with mac aa and iid "null"
        // gives 7@aa.
        return cid + "@" + (iid.isEmpty() || iid.equals("null") ? mac : iid);
    }

    private List<Object> pendingCommands(String mac, String iid) {
        List<Object> out = new ArrayList<>();
        Map<String, Object> states = store.stateMap("commands");
        for (Object o : store.list("commands")) {
            Map<String, Object> c = Json.obj(o);
            String dev = Json.str(c.get("device"));
            // A command with no device, or with device *, goes to every device. Otherwise its
            // device must equal the sent mac or iid.
            if (!(dev.isEmpty() || dev.equals("*") || dev.equals(mac) || dev.equals(iid))) continue;
            String st = Json.str(states.get(deviceKey(Json.str(c.get("id")), mac, iid)));
            // Only commands with no state yet, or still pending, are offered, so confirmed and
            // completed ones are not sent to that device again.
            if (!st.isEmpty() && !st.equals("pending")) continue;
            Map<String, Object> m = pick(c, "id", "name", "slug", "date_from", "date_to");
            // log_type is event when the command has no such key.
            m.put("log_type", c.containsKey("log_type") ? Json.str(c.get("log_type")) : "event");
            out.add(m);
        }
        return out;
    }

    private Map<String, Object> confirmCommands(Map<String, List<String>> f) throws IOException {
        // The three arrays are paired by index, and a missing mac or iid at an index counts as
        // empty. With an empty iid, the key for that command falls back to the mac.
        List<String> cids = many(f, "cid[]"), macs = many(f, "mac_id[]"), iids = many(f, "iid[]");
        for (int i = 0; i < cids.size(); i++)
            commandDone(cids.get(i), i < macs.size() ? macs.get(i) : "", i < iids.size() ? iids.get(i) : "", "confirmed");
        // The count is the number of cids sent, whether or not their state changed.
        return status(true, cids.size() + " commands confirmed");
    }

    private Map<String, Object> commandDone(String cid, String mac, String iid, String to) throws IOException {
        Map<String, Object> states = store.stateMap("commands");
        String key = deviceKey(cid, mac, iid);
        // Completed is final, so a late confirm cannot undo it. Confirmed, then completed, then
        // confirmed again leaves completed.
        if (!"completed".equals(states.get(key))) states.put(key, to);
        store.save();
        // The message reports the state after the call, so a repeated confirm of a finished
        // command says completed.
        return status(true, "Command " + cid + " " + states.get(key));
    }

    // ---- helpers ----

    static String one(Map<String, List<String>> f, String name) {
        List<String> l = f.get(name);
        // Gives the first value of the field, or "" when it is absent or has no values. Later
        // repeats are ignored.
        return l == null || l.isEmpty() ? "" : l.get(0);
    }

    static List<String> many(Map<String, List<String>> f, String name) {
        // Names must include the [] suffix as sent. A missing field gives a fresh empty list.
        return f.getOrDefault(name, new ArrayList<>());
    }

    /** Base64 after form decoding, line breaks allowed; as on a real server, a "+" sent unencoded is lost. */
    static byte[] base64(String s) {
        // The MIME decoder skips characters outside the Base64 alphabet, such as line breaks, and
        // an empty string gives zero bytes.
        return Base64.getMimeDecoder().decode(s);
    }

    /** The named fields as text, "" for a missing one. */
    private static Map<String, Object> pick(Map<String, Object> from, String... keys) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String k : keys) m.put(k, Json.str(from.get(k)));
        return m;
    }

    private static long num(Object o, long dflt) {
        // The text is trimmed and read as a whole long. Empty, fractional or non-numeric text, or
        // a value outside the long range, gives dflt.
        try { return Json.str(o).isEmpty() ? dflt : Long.parseLong(Json.str(o).trim()); }
        catch (NumberFormatException e) { return dflt; }
    }

    /**
     * status is stored as given, so callers pick its JSON type: text 1 or 0 for the authorisation
     * replies, and true or false for the others.
     */
    private static Map<String, Object> status(Object status) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", status);
        return m;
    }

    private static Map<String, Object> status(Object status, String message) {
        Map<String, Object> m = status(status);
        m.put("message", message);
        return m;
    }

    private static Map<String, Object> refusal(String message) {
        Map<String, Object> m = status("0");
        m.put("error_message", message);
        return m;
    }

    private static ReplacementServer.Reply ok(Object body) { return json(200, body); }

    private static ReplacementServer.Reply json(int code, Object body) {
        // Every JSON reply is encoded as UTF-8, matching the charset in its content type.
        return new ReplacementServer.Reply(code, "application/json; charset=UTF-8", Json.write(body).getBytes(StandardCharsets.UTF_8));
    }

    /** Form decoding that leaves a stray "%" as it is, since the app sends most values unencoded. */
    static Map<String, List<String>> parseForm(String body) {
        Map<String, List<String>> f = new LinkedHashMap<>();
        // The body is split on & before decoding, so an encoded %26 stays inside its value. A part
        // without = becomes a key with an empty value, and repeated keys collect their values in
        // order, which formRows relies on.
        for (String part : body.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = decode(eq < 0 ? part : part.substring(0, eq));
            String v = eq < 0 ? "" : decode(part.substring(eq + 1));
            f.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
        return f;
    }

    static String decode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < b.length; i++) {
            // A + becomes a space, but an encoded %2B still yields a real + because it goes
            // through the hex branch.
            if (b[i] == '+') out.write(' ');
            else if (b[i] == '%' && i + 2 < b.length && hex(b[i + 1]) >= 0 && hex(b[i + 2]) >= 0) {
                out.write(hex(b[i + 1]) * 16 + hex(b[i + 2]));
                i += 2;
            } else out.write(b[i]);
        }
        // The bytes are gathered first and read as UTF-8 at the end, so %C3%A9 joins into one
        // character.
        return out.toString(StandardCharsets.UTF_8);
    }

    private static int hex(byte c) {
        // Character.digit gives -1 for a byte that is not a hex digit, which the caller treats as
        // no escape.
        return Character.digit((char) c, 16);
    }
}
