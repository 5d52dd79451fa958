/*
 * Builds native screens and controls for the main activity: a reorder screen backed by OrderDraft,
 * a website-icon button on the edit screen, the overflow menu and its dot icon, button styling,
 * and the QR scan launch. Server calls go through request, which marks the activity busy, runs the
 * call on a worker thread and returns the JSON reply on the activity's handler. Most entry points
 * refuse to start while requestBusy is set, and replies check that their screen is still shown
 * before touching it.
 */
package tv.authenticator.app;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers only; the private constructor blocks instances.
 */
public final class NativeFeatures {
    private NativeFeatures() {}

    public static void addReorderSetting(MainActivity activity, LinearLayout layout) {
        // Opens the reorder screen from settings unless a server request is still running.
        Button button = activity.button("Reorder Codes", "reorder_codes");
        button.setOnClickListener(v -> {
            if (!activity.requestBusy) showReorder(activity);
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, activity.dp(16), 0, activity.dp(12));
        layout.addView(button, params);
    }

    /**
     * Needs the URL EditText with view id 3003 on the current screen and returns silently without
     * it. The starting label depends on whether the item's icon_mode is already favicon.
     */
    public static void addWebsiteIconButton(final MainActivity activity, LinearLayout layout) {
        final EditText urlField = (EditText) activity.findViewById(3003);
        if (urlField == null) return;
        // Captured once, so the reply updates the item that was open when the button was built
        // even if pendingId changes later.
        final String itemId = activity.pendingId;
        JSONObject current = activity.findItem(itemId);
        final Button button = activity.button(current != null && "favicon".equals(current.optString("icon_mode"))
                ? "Refresh Website Icon" : "Use Website Icon", "website_icon");
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, activity.dp(2), 0, activity.dp(14));
        layout.addView(button, params);
        // Shared enable rule: the button works only when no request runs and the URL field has
        // non-blank text, and it is dimmed to half alpha otherwise. It reruns after each keystroke
        // and after each reply.
        final Runnable update = () -> {
            button.setEnabled(!activity.requestBusy && !urlField.getText().toString().trim().isEmpty());
            button.setAlpha(button.isEnabled() ? 1f : .5f);
        };
        urlField.addTextChangedListener(new TextWatcher() {
            @Override public void afterTextChanged(Editable editable) {}
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) { update.run(); }
        });
        update.run();
        button.setOnClickListener(v -> {
            if (activity.requestBusy) return;
            final String url = urlField.getText().toString().trim();
            if (url.isEmpty()) { activity.toast("Enter a website URL first."); return; }
            try {
                // Asks the server to store this URL and fetch its favicon. JSONObject.put can
                // throw, and the catch below then resets the button and shows a toast.
                JSONObject body = new JSONObject().put("action", "update").put("id", itemId).put("url", url).put("use_favicon", true);
                button.setEnabled(false);
                button.setText("Refreshing…");
                request(activity, body, response -> {
                    JSONObject updated = response.optJSONObject("item");
                    // The cached list is patched by id before the screen check, so the new item is
                    // kept even if the user has left the edit screen.
                    if (response.optBoolean("ok") && updated != null && activity.items != null) {
                        for (int i = 0; i < activity.items.length(); i++) {
                            JSONObject existing = activity.items.optJSONObject(i);
                            if (existing != null && itemId.equals(existing.optString("id"))) {
                                try { activity.items.put(i, updated); } catch (Exception ignored) {}
                                break;
                            }
                        }
                    }
                    // The edit screen may have been replaced while the request was running.
                    if (activity.findViewById(3003) != urlField) return;
                    String message;
                    if (response.optBoolean("ok")) {
                        // The field is overwritten with the server's URL only if the user has not
                        // edited it since sending; an edited field keeps the newer text.
                        if (updated != null && url.equals(urlField.getText().toString().trim())) {
                            urlField.setText(updated.optString("url", url));
                        }
                        // A successful reply can still report, through favicon_updated, that no
                        // icon was found.
                        message = response.optBoolean("favicon_updated") ? "Website icon updated" : "Website icon not found";
                    } else {
                        message = response.optString("message", "Unable to update website icon.");
                    }
                    activity.toast(message);
                    JSONObject item = activity.findItem(itemId);
                    // The label comes from the freshly stored item, so it becomes Refresh once
                    // icon_mode is favicon.
                    button.setText(item != null && "favicon".equals(item.optString("icon_mode"))
                            ? "Refresh Website Icon" : "Use Website Icon");
                    update.run();
                });
            } catch (Exception ignored) {
                button.setText("Use Website Icon");
                update.run();
                activity.toast("Unable to update website icon.");
            }
        });
    }

    /**
     * Launches the scanner with the theme accent; its result comes back to the activity under
     * request code 3001.
     */
    public static void scan(MainActivity activity) {
        if (activity.requestBusy) {
            activity.toast("Please wait for the current request.");
            return;
        }
        Intent intent = new Intent(activity, QrScannerActivity.class);
        intent.putExtra("accent", activity.accent);
        activity.startActivityForResult(intent, 3001);
    }

    /**
     * Builds a 48 dp button with a rounded panel ripple background and an icon drawn in code:
     * three 2 dp dots spaced 7 dp apart vertically around the centre, inside a 24 dp intrinsic
     * box.
     */
    public static View overflowButton(MainActivity activity) {
        ImageButton button = new ImageButton(activity);
        button.setContentDescription("More options");
        button.setImageDrawable(new Drawable() {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override public void draw(Canvas canvas) {
                // The color is read on every draw, so a theme change shows on the next redraw.
                paint.setColor(activity.text);
                float cx = getBounds().exactCenterX(), cy = getBounds().exactCenterY();
                for (int i=-1;i<=1;i++) canvas.drawCircle(cx, cy + i*activity.dp(7), activity.dp(2), paint);
            }
            @Override public void setAlpha(int alpha){ paint.setAlpha(alpha); }
            @Override public void setColorFilter(ColorFilter colorFilter){ paint.setColorFilter(colorFilter); }
            @Override public int getOpacity(){ return PixelFormat.TRANSLUCENT; }
            @Override public int getIntrinsicWidth(){ return activity.dp(24); }
            @Override public int getIntrinsicHeight(){ return activity.dp(24); }
        });
        button.setPadding(activity.dp(12),activity.dp(12),activity.dp(12),activity.dp(12));
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x406F879F), shape(activity, activity.panel), null));
        button.setLayoutParams(new LinearLayout.LayoutParams(activity.dp(48), activity.dp(48)));
        button.setOnClickListener(v -> showMenu(activity, v));
        return button;
    }

    /**
     * Styles buttons by key; keys not matched here return before the gravity change.
     */
    public static void styleButton(MainActivity activity, Button button, String key) {
        if (key.startsWith("theme:") || key.startsWith("density:") || key.startsWith("animation:")) {
            String text = button.getText().toString();
            // Selection is encoded in the label as a trailing two spaces and a check mark, three
            // characters in all. For example, Dark  ✓ counts as selected and gets Dark as its
            // spoken description.
            boolean selected = text.endsWith("  ✓");
            button.setSelected(selected);
            button.setContentDescription(selected ? text.substring(0,text.length()-3) : text);
        } else if ("submit_add".equals(key) || "save_order".equals(key)) {
            // The tint is cleared first so it does not recolour the accent background.
            button.setBackgroundTintList(null);
            button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x40FFFFFF), shape(activity, activity.accent), null));
            button.setTextColor(ColorStateList.valueOf(contrastColor(activity.accent)));
            button.setTypeface(null, Typeface.BOLD);
            button.setMinHeight(activity.dp(48));
        } else return;
        button.setGravity(Gravity.CENTER);
    }

    private static GradientDrawable shape(MainActivity activity, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(activity.dp(12));
        return drawable;
    }
    /**
     * Converts an 8-bit sRGB channel to linear light with the standard sRGB curve; 0 maps to 0 and
     * 255 to 1.
     */
    private static double channel(int value) {
        double c = value / 255.0;
        return c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }

    /**
     * Picks black or white text from relative luminance. White gives 1.0 and so black text, while
     * pure blue gives 0.0722, below 0.179, and so white text.
     */
    private static int contrastColor(int color) {
        double luminance = 0.2126 * channel(Color.red(color)) + 0.7152 * channel(Color.green(color)) + 0.0722 * channel(Color.blue(color));
        return luminance > 0.179 ? Color.BLACK : Color.WHITE;
    }

    /**
     * Menu ids are not in display order: Reorder Codes has id 10 but sits fifth, because the order
     * argument is the label index. Id 10 is handled here and every other id goes to the activity's
     * own handler. While a request runs, clicks are consumed with a toast.
     */
    public static void showMenu(final MainActivity activity, View anchor) {
        PopupMenu menu = new PopupMenu(new ContextThemeWrapper(activity, android.R.style.Theme_Material), anchor, Gravity.END);
        String[] labels={"Add Code","Scan QR Code","Search","Refresh","Reorder Codes","Settings","Manage Account","Help","About","Log Out"};
        int[] ids={1,2,3,4,10,5,6,7,8,9};
        for(int i=0;i<labels.length;i++) menu.getMenu().add(0,ids[i],i,labels[i]);
        menu.setOnMenuItemClickListener(item->{
            if(activity.requestBusy){activity.toast("Please wait for the current request.");return true;}
            if(item.getItemId()==10){showReorder(activity);return true;}
            return activity.onMenuItemClick(item);
        });
        menu.show();
    }

    /**
     * Callback run on the activity's handler with the server's JSON reply.
     */
    private interface Response { void complete(JSONObject value); }
    /**
     * Recurses through the whole tree so every nested control follows the root's state.
     */
    private static void setEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i=0; i<group.getChildCount(); i++) setEnabled(group.getChildAt(i), enabled);
        }
    }
    private static TextView label(MainActivity activity, String text, int size, int color, boolean bold) {
        TextView view = new TextView(activity); view.setText(text); view.setTextSize(size); view.setTextColor(color);
        if (bold) view.setTypeface(null, Typeface.BOLD);
        return view;
    }
    /**
     * Sets requestBusy before the thread starts, so callers that check it cannot start a second
     * call. Exceptions and null results become an empty object whose optBoolean ok is false, so
     * callbacks take their failure path. The flag is cleared on the handler even when the activity
     * is gone. A 401 in _http switches to the login screen and skips the callback.
     */
    private static void request(final MainActivity activity, final JSONObject body, final Response response) {
        activity.requestBusy = true; final String encoded = body.toString();
        new Thread(() -> {
            JSONObject result;
            try { result = activity.request("/app/api/", encoded, "POST"); }
            catch (Exception ignored) { result = new JSONObject(); }
            final JSONObject finalResult = result == null ? new JSONObject() : result;
            activity.handler.post(() -> {
                activity.requestBusy = false;
                if (activity.isDestroyed() || activity.isFinishing()) return;
                if (finalResult.optInt("_http") == 401) { activity.renderLogin(0); return; }
                response.complete(finalResult);
            });
        }, "Account update").start();
    }

    /**
     * Builds a full-screen reorder editor in which source and ids are parallel lists of the cached
     * items and their ids, with null entries skipped. OrderDraft rejects empty or duplicate ids,
     * and its message is then shown as a toast instead of the screen. Screen 11 marks this editor
     * so that a late save reply can tell whether it is still shown.
     */
    public static void showReorder(final MainActivity activity) {
        if (activity.requestBusy) return;
        final List<JSONObject> source = new ArrayList<>(); final List<String> ids = new ArrayList<>();
        if (activity.items != null) for (int i=0;i<activity.items.length();i++) {
            JSONObject item = activity.items.optJSONObject(i); if (item==null) continue;
            source.add(item); ids.add(item.optString("id",""));
        }
        final OrderDraft draft;
        try { draft = new OrderDraft(ids); } catch (IllegalArgumentException error) { activity.toast(error.getMessage()); return; }
        activity.screen=11; final LinearLayout root=new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL); root.setFitsSystemWindows(true); root.setBackgroundColor(activity.bg); root.setPadding(activity.dp(16),activity.dp(16),activity.dp(16),activity.dp(16)); activity.setContentView(root);
        root.addView(label(activity,"Reorder Codes",26,activity.text,true)); TextView note=label(activity,ids.size()<2?"Add at least two codes to change their order.":"Use the arrows, then save your order.",14,activity.muted,false); note.setPadding(0,activity.dp(8),0,activity.dp(16)); root.addView(note);
        final ScrollView scroll=new ScrollView(activity); final LinearLayout list=new LinearLayout(activity); list.setOrientation(LinearLayout.VERTICAL); scroll.addView(list); root.addView(scroll,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1)); LinearLayout buttons=new LinearLayout(activity); buttons.setPadding(0,activity.dp(16),0,0); Button cancel=activity.button("Cancel","cancel_order"),save=activity.button("Save Order","save_order"); LinearLayout.LayoutParams wide=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1);wide.rightMargin=activity.dp(12);buttons.addView(cancel,wide);buttons.addView(save,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); root.addView(buttons);
        // One-element arrays let the lambdas share mutable state; busy blocks moves, cancel and
        // repeat saves while the save request runs.
        final boolean[] busy=new boolean[1];
        // Rebuilds every row from the draft's snapshot and finds each item by looking its id up in
        // ids, which works because the draft guarantees unique ids. The up arrow is disabled on
        // the first row and the down arrow on the last. After a move, the scroll offset is
        // restored in a post once the rebuilt list is laid out. Save is enabled only while the
        // order differs from the start.
        final Runnable[] render=new Runnable[1]; render[0]=new Runnable(){public void run(){ list.removeAllViews(); List<String> current=draft.snapshot(); for(int i=0;i<current.size();i++){ JSONObject item=source.get(ids.indexOf(current.get(i))); String title=item.optString("title","Authenticator"); LinearLayout row=new LinearLayout(activity);row.setGravity(Gravity.CENTER_VERTICAL);row.setPadding(activity.dp(12),activity.dp(10),activity.dp(8),activity.dp(10));row.setBackground(NativeFeatures.shape(activity,activity.panel)); LinearLayout text=new LinearLayout(activity);text.setOrientation(LinearLayout.VERTICAL); TextView name=NativeFeatures.label(activity,title,16,activity.text,true);name.setSingleLine();name.setEllipsize(TextUtils.TruncateAt.END);text.addView(name); String account=item.optString("account","");if(!account.isEmpty()){TextView accountLabel=NativeFeatures.label(activity,account,13,activity.muted,false);accountLabel.setSingleLine();accountLabel.setEllipsize(TextUtils.TruncateAt.END);accountLabel.setPadding(0,activity.dp(3),0,0);text.addView(accountLabel);}row.addView(text,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); final int rowIndex=i; int[] deltas={-1,1}; for(final int delta:deltas){ Button button=activity.button(delta<0?"↑":"↓","move_order");button.setContentDescription("Move "+title+(delta<0?" up":" down"));button.setMinWidth(0);button.setMinimumWidth(0);button.setPadding(0,0,0,0);button.setTextSize(22);button.setEnabled(delta<0?i>0:i<draft.size()-1);button.setAlpha(button.isEnabled()?1:.35f); LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(activity.dp(48),activity.dp(48));params.leftMargin=activity.dp(8);row.addView(button,params); button.setOnClickListener(v->{ if(busy[0]||!draft.move(rowIndex,delta))return; int y=scroll.getScrollY(); render[0].run(); scroll.post(()->scroll.scrollTo(0,y)); list.announceForAccessibility(title+" moved "+(delta<0?"up":"down")); }); } LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);params.bottomMargin=activity.dp(10);list.addView(row,params); } save.setEnabled(draft.changed()); save.setAlpha(save.isEnabled()?1:.5f); }};
        // Save sends the whole snapshot as reorder_all and locks the screen. On success the cached
        // items are rebuilt locally in the saved order before the app returns to the main screen
        // and reloads codes. On failure render runs again, because setEnabled(root,true) would
        // otherwise re-enable the first row's up arrow and the last row's down arrow. A reply that
        // arrives after the user has left is ignored.
        cancel.setOnClickListener(v->{if(!busy[0])activity.renderMain();}); save.setOnClickListener(v->{ if(busy[0]||activity.requestBusy||!draft.changed())return; final List<String> snapshot=draft.snapshot(); try{ JSONObject body=new JSONObject().put("action","reorder_all").put("ids",new JSONArray(snapshot)); busy[0]=true;setEnabled(root,false);save.setText("Saving…");request(activity,body,response->{ busy[0]=false; if(activity.screen!=11)return; if(response.optBoolean("ok")){ JSONArray updated=new JSONArray(); for(String id:snapshot)updated.put(source.get(ids.indexOf(id))); activity.items=updated; activity.renderMain();activity.toast("Order saved");activity.loadCodes();} else {setEnabled(root,true);save.setText("Save Order");render[0].run();activity.toast(response.optString("message","Unable to save order. Try again."));} }); }catch(Exception ignored){activity.toast("Unable to prepare the new order.");} });
        render[0].run();
    }
}
