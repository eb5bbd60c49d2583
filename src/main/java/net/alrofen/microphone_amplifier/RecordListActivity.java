/*
 * Shows the recordings in a folder saved in preferences as a list and lets the user play, share,
 * convert to MP3 or delete them. onCreate reads the folder, builds the adapter and calls
 * loadRecords, which refills the adapter with sorted entries; each file change ends with a reload
 * or an adapter removal so the list follows the disk. A tap toggles a check in select mode,
 * switches track while the player bar shows, or else opens the per-file context menu, whose choice
 * leads to play, share, FFmpeg conversion or a delete dialog. Playback state is spread over the
 * player, the play button icon, the seek bar and a Handler loop that copies the position to the
 * bar every 500 ms, and stopPlayback resets all of them together. Select mode is held by the
 * adapter, and entering or leaving it swaps the options menu and turns the context menu off and
 * on.
 */
package net.alrofen.microphone_amplifier;

import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.arthenica.mobileffmpeg.ExecuteCallback;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Acts as its own list click and seek bar listener, so taps and drags come straight back to the
 * methods below.
 */
public class RecordListActivity extends AppCompatActivity 
        implements AdapterView.OnItemClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Keeps the select-mode flag itself, while each entry's selected flag lives on the
     * SortableEntry, so checks survive row recycling and are read back by getView and by the
     * delete-selected dialog.
     */
    class RecordListAdapter extends ArrayAdapter<SortableEntry> {
        /**
         * When true, getView shows a checkbox on each row; changed only by enterSelectMode and
         * exitSelectMode.
         */
        private boolean selectMode;
        private LayoutInflater inflater;
        private int layoutRes;
        
        public RecordListAdapter(Context context,int layoutResourceId) {
            // Passes 0 as the resource because getView inflates layoutRes itself instead of using
            // ArrayAdapter's default row.
            super(context, 0);
            inflater = LayoutInflater.from(context);
            layoutRes = layoutResourceId;
        }
        
        /**
         * Either flips each entry's flag (inverse true, select ignored) or sets every flag to
         * select, then redraws once; e.g. flags [true,false] become [false,true] when inverted and
         * [true,true] for selectAll.
         */
        private void updateSelection(boolean inverse,boolean select){
            for(int i=0,n=getCount();i<n;++i){
                SortableEntry entry = getItem(i);
                if(inverse){
                    entry.selected = !entry.selected;
                }else{
                    entry.selected = select;
                }
            }
            notifyDataSetChanged();
        }
        
        public void enterSelectMode(){
            selectMode = true;
            notifyDataSetChanged();
        }
        
        public void exitSelectMode(){
            selectMode = false;
            // Leaving select mode also clears every check.
            updateSelection(false, false);
        }
        
        public boolean isSelectMode(){
            return selectMode;
        }
        
        public void selectAll(){
            updateSelection(false,true);
        }
        
        public void selectNone(){
            updateSelection(false, false);
        }
        
        public void invertSelection(){
            updateSelection(true, false);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            ViewHolder holder;
            // Reuses a recycled row and its cached ViewHolder when the list offers one, so
            // findViewById runs only for newly inflated rows.
            if(convertView == null){
                v = inflater.inflate(layoutRes, null);
                holder = new ViewHolder(v.findViewById(R.id.file_check)
                        , v.findViewById(R.id.file_icon)
                        , v.findViewById(R.id.file_name)
                        , v.findViewById(R.id.file_size));
                v.setTag(holder);
            }else{
                v = convertView;
                holder = (ViewHolder)v.getTag();
            }
            SortableEntry file = getItem(position);
            // Picks the icon from the entry type: 0 is wav, 1 is mp3, and any other value gets the
            // launcher icon.
            switch (file.type) {
            case 0:
                //wav
                holder.icon.setImageResource(R.drawable.voice_icon_wav);
                break;
            case 1:
                //mp3
                holder.icon.setImageResource(R.drawable.voice_icon_mp3);
                break;
            default:
                holder.icon.setImageResource(R.drawable.ic_launcher);
            }
            holder.nameLabel.setText(file.name);
            holder.sizeLabel.setText(String.valueOf(file.subtitle));
            // The check is set on each bind because a recycled row may still show another entry's
            // state; outside select mode the checkbox is removed from the layout.
            if(selectMode){
                holder.checkBox.setChecked(file.selected);
                holder.checkBox.setVisibility(View.VISIBLE);
            }else{
                holder.checkBox.setVisibility(View.GONE);
            }
            return v;
        }
        
        /**
         * Caches the four row views in the row's tag.
         */
        class ViewHolder{
            CheckBox checkBox;
            ImageView icon;
            TextView nameLabel;
            TextView sizeLabel;
            
            public ViewHolder(CheckBox checkBox, ImageView icon,
                    TextView nameLabel, TextView sizeLabel) {
                this.checkBox = checkBox;
                this.icon = icon;
                this.nameLabel = nameLabel;
                this.sizeLabel = sizeLabel;
            }
        }
    }
    
    private ListView voiceList;
    private RecordListAdapter adapter;
    private View playerView;
    private SeekBar timeBar;
    private ImageButton playButton;
    private TextView nameView;
    /**
     * The one non-cancelable dialog shown during MP3 conversion; null when none is open.
     */
    private AlertDialog waitingDialog;
    /**
     * Read from preferences in onCreate; while null, loadRecords leaves the list empty.
     */
    private String folder;
    /**
     * Null whenever nothing is loaded; each control method checks it before use.
     */
    private MediaPlayer player;
    /**
     * Adapter position of the row whose tap opened the context menu, or -1 when the menu came from
     * a long press or has closed.
     */
    private int contextPosition = -1;
    private Handler progressHandler;
    /**
     * Built in onCreate; copies the playback position to the seek bar and reposts itself every 500
     * ms until removed from progressHandler.
     */
    private Runnable progressRunnable;
    /**
     * Releases the player and resets the whole player bar; it also works with no player, which
     * play relies on before creating a new one.
     */
    private void stopPlayback(){
        if(player != null){
            player.stop();
            player.release();
            player = null;
        }
        playerView.setVisibility(View.GONE);
        playButton.setImageResource(R.drawable.player_start);
        stopProgressUpdates();
    }
    
    /**
     * Writes an MP3 beside the source, named by replacing ".wav" in the file name, e.g. rec1.wav
     * becomes rec1.mp3; "-y" lets FFmpeg overwrite an existing output. The waiting dialog stays up
     * until the callback dismisses it.
     */
    private void convertToMp3(SortableEntry file){
        showWaitingDialog();
        final String inPath = file.path;
        File inFile = new File(inPath);
        File outFile = new File(inFile.getParentFile(),file.name.replace(".wav", ".mp3"));
        final String outPath = outFile.getAbsolutePath();
        String[] cmd = new String[]{"-i",inPath,outPath,"-y"};
        FFmpeg.executeAsync(cmd,new ExecuteCallback() {
            @Override
            public void apply(long executionId, int returnCode) {
                // Skips the toast and list reload when the activity is already closing.
                if(isFinishing()){
                    return;
                }
                // Return code 0 means FFmpeg succeeded; any other code is put into the failure
                // message.
                if(returnCode == 0){
                    Toast.makeText(RecordListActivity.this, R.string.to_mp3_succeed, Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(RecordListActivity.this, getString(R.string.to_mp3_failed,returnCode), Toast.LENGTH_SHORT).show();
                }
                // Reloading makes the new MP3 file appear in the list.
                loadRecords();
                dismissWaitingDialog();
            }
        });
    }
    
    public void clickClose(View v){
        stopPlayback();
    }
    
    /**
     * Toggles between pause and resume; does nothing when no player exists.
     */
    public void clickPlay(View v){
        if(player != null){
            if(player.isPlaying()){
                pausePlayback();
            }else{
                resumePlayback();
            }
        }
    }
    
    /**
     * Deletes every checked entry after the user confirms, stopping at the first file that cannot
     * be deleted.
     */
    private void showDeleteSelectedDialog(){
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                boolean deleteError = false;
                for(int i=0,n=adapter.getCount();i<n;++i){
                    SortableEntry file = adapter.getItem(i);
                    if(!file.selected){
                        continue;
                    }
                    if(!new File(file.path).delete()){
                        deleteError = true;
                        Toast.makeText(RecordListActivity.this, getString(R.string.delete_failed), Toast.LENGTH_SHORT).show();
                        // Stops at the first failure so only one error toast appears; files
                        // handled before it are already gone.
                        break;
                    }
                }
                // Select mode is kept after a failure; the list is reloaded either way so it shows
                // what is left on disk.
                if(!deleteError){
                    exitSelectMode();
                }
                loadRecords();
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.delete_selected_files));
        builder.setPositiveButton(getString(R.string.yes), listener);
        builder.setNegativeButton(getString(R.string.no),null);
        builder.create().show();
    }
    
    /**
     * The context menu is unregistered so long presses don't open per-file menus while checking
     * items.
     */
    private void enterSelectMode(){
        unregisterForContextMenu(voiceList);
        adapter.enterSelectMode();
        invalidateOptionsMenu();
    }
    
    /**
     * Clears every selection and restores the per-file context menu.
     */
    private void exitSelectMode(){
        registerForContextMenu(voiceList);
        adapter.exitSelectMode();
        invalidateOptionsMenu();
    }
    
    /**
     * Returns null when the menu info is not an adapter menu info, so callers must check for it.
     */
    private SortableEntry getContextFile(ContextMenu.ContextMenuInfo info){
        SortableEntry file = null;
        if(info instanceof AdapterView.AdapterContextMenuInfo){
            file = adapter.getItem(((AdapterView.AdapterContextMenuInfo)info).position);
        }
        return file;
    }
    
    private void dismissWaitingDialog(){
        if(waitingDialog != null){
            waitingDialog.dismiss();
            waitingDialog = null;
        }
    }
    
    /**
     * The bar's visibility serves as the "a track is open" test in onItemClick.
     */
    private boolean isPlayerVisible(){
        return playerView.getVisibility() == View.VISIBLE;
    }
    
    /**
     * Clears the adapter and refills it with entries in their natural sort order.
     */
    private void loadRecords(){
        if(folder != null){
            ArrayList<SortableEntry> entries = FileLister.listFiles(folder);
            adapter.clear();
            Collections.sort(entries);
            for(SortableEntry item : entries){
                adapter.add(item);
            }
        }
    }
    
    /**
     * Keeps the player, so resumePlayback continues from the same position.
     */
    private void pausePlayback(){
        if(player != null){
            player.pause();
            stopProgressUpdates();
            playButton.setImageResource(R.drawable.player_start);
        }
    }
    
    private void resumePlayback(){
        if(player != null){
            player.start();
            startProgressUpdates();
            playButton.setImageResource(R.drawable.player_stop);
        }
    }
    
    /**
     * Deletes one file; on success only that entry is removed from the adapter instead of
     * reloading the folder.
     */
    private void showDeleteDialog(final SortableEntry file){
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if(new File(file.path).delete()){
                    adapter.remove(file);
                    Toast.makeText(RecordListActivity.this, getString(R.string.delete_done), Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(RecordListActivity.this, getString(R.string.delete_failed), Toast.LENGTH_SHORT).show();
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.delete_note));
        builder.setPositiveButton(getString(R.string.yes), listener);
        builder.setNegativeButton(getString(R.string.no),null);
        builder.create().show();
    }
    
    /**
     * Dismisses any earlier dialog first so at most one stays on screen; the null check after it
     * then always passes.
     */
    private void showWaitingDialog(){
        dismissWaitingDialog();
        if(waitingDialog == null){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.waiting);
            builder.setCancelable(false);
            waitingDialog = builder.show();
        }
    }
    
    /**
     * Stops any current track, then prepares the file synchronously so its duration in
     * milliseconds can set the seek bar range before playback starts.
     */
    private void play(SortableEntry file){
        stopPlayback();
        timeBar.setProgress(0);
        nameView.setText(file.name);
        player = new MediaPlayer();
        try{
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopProgressUpdates();
                    playButton.setImageResource(R.drawable.player_start);
                    // Pins the bar to its max, since the last 500 ms update may fall short of the
                    // duration.
                    timeBar.setProgress(timeBar.getMax());
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    stopProgressUpdates();
                    playButton.setImageResource(R.drawable.player_start);
                    // Returning false makes MediaPlayer call the completion listener as well,
                    // which fills the bar.
                    return false;
                }
            });
            player.setDataSource("file://"+file.path);
            player.prepare();
            int duration = player.getDuration();
            timeBar.setMax(duration);
            player.start();
            playerView.setVisibility(View.VISIBLE);
            playButton.setImageResource(R.drawable.player_stop);
            startProgressUpdates();
        }catch (Exception e) {
            e.printStackTrace();
            player.release();
            player = null;
            playerView.setVisibility(View.GONE);
            stopProgressUpdates();
            playButton.setImageResource(R.drawable.player_start);
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Removes any pending run first, so repeated calls keep one chain of updates instead of
     * several; the first update comes 500 ms later.
     */
    private synchronized void startProgressUpdates(){
        stopProgressUpdates();
        progressHandler.postDelayed(progressRunnable, 500);
    }

    private synchronized void stopProgressUpdates(){
        progressHandler.removeCallbacks(progressRunnable);
    }

    /**
     * Position and bar max are both in milliseconds, so the position maps straight onto the bar.
     */
    private void updateProgress(){
        if(player != null){
            int time = player.getCurrentPosition();
            timeBar.setProgress(time);
        }
    }
    
    @Override
    public void onBackPressed() {
        // Back first leaves select mode; only outside it does the activity close and playback
        // stop.
        if(adapter.isSelectMode()){
            exitSelectMode();
        }else{
            super.onBackPressed();
            stopPlayback();
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        SortableEntry file = getContextFile(item.getMenuInfo());
        // The position stored by a tap wins over the menu info, which names no item or the top
        // row for a menu that a tap opened.
        if(contextPosition != -1){
            file = adapter.getItem(contextPosition);
        }
        // With no file from either source the item is left unhandled.
        if(file == null){
            return false;
        }
        switch (item.getItemId()) {
        case R.id.menu_share:
            TimeUtil.share(this, file, false);
            return true;
        case R.id.menu_open:
            play(file);
            return true;
        case R.id.menu_to_mp3:
            convertToMp3(file);
            return true;
        case R.id.menu_delete:
            showDeleteDialog(file);
            return true;
        }
        return super.onContextItemSelected(item);
    }
    
    @Override
    public void onContextMenuClosed(Menu menu) {
        super.onContextMenuClosed(menu);
        // Clears the tap position so a later long press uses its own menu info.
        contextPosition = -1;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Finds the views, wires the list and seek bar listeners, loads the records and adds a
        // banner ad; the progress runnable is built last, before any playback can start.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_list);
        progressHandler = new Handler();
        voiceList = findViewById(R.id.voice_list);
        playerView = findViewById(R.id.player_view);
        playerView.setVisibility(View.GONE);
        playButton = findViewById(R.id.play_icon);
        nameView = findViewById(R.id.current_name);
        timeBar = findViewById(R.id.time_bar);
        timeBar.setOnSeekBarChangeListener(this);
        adapter = new RecordListAdapter(this, R.layout.list_item);
        // Keeps the screen on while the list is shown, so it stays on during playback.
        voiceList.setKeepScreenOn(true);
        voiceList.setAdapter(adapter);
        voiceList.setOnItemClickListener(this);
        registerForContextMenu(voiceList);
        voiceList.setEmptyView(findViewById(R.id.empty_view));

        // Reads key folder_voice from the private preferences file env; no stored value means an
        // empty list.
        folder = getSharedPreferences("env",Context.MODE_PRIVATE).getString("folder_voice",null);
        if(folder != null){
            loadRecords();
        }
        FrameLayout adContainer = findViewById(R.id.ad_view_container);
        AdView mAdView = new AdView(this);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.d("VoiceActivity", "onAdFailedToLoad:"+errorCode);
            }
            
            @Override
            public void onAdLoaded() {
                Log.d("VoiceActivity", "onAdLoaded");
            }
        });
        mAdView.setAdSize(AdHelper.getAdSize(this));
        mAdView.setAdUnitId(getString(R.string.alrofen_banner_record_list));
        adContainer.addView(mAdView);
        mAdView.loadAd(AdHelper.buildAdRequest());
        progressRunnable = new Runnable() {
            
            @Override
            public void run() {
                updateProgress();
                // Reposting itself is what makes the update repeat; stopProgressUpdates breaks the
                // chain by removing the pending post.
                progressHandler.postDelayed(this, 500);
            }
        };
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        SortableEntry file = getContextFile(menuInfo);
        // Same rule as onContextItemSelected, so the header and menu match the tapped file.
        if(contextPosition != -1){
            file = adapter.getItem(contextPosition);
        }
        if(file == null){
            return;
        }
        menu.setHeaderTitle(file.name);
        // Type 0 is wav, 1 is mp3; any other type gets the generic menu.
        switch(file.type){
        case 0:
            getMenuInflater().inflate(R.menu.record_list_menus_wav, menu);
            break;
        case 1:
            getMenuInflater().inflate(R.menu.record_list_menus_mp3, menu);
            break;
        default:
            getMenuInflater().inflate(R.menu.record_list_menus_other, menu);
        }
    }
    
    @Override
    protected void onDestroy() {
        // Releases the player and closes the waiting dialog so neither outlives the activity.
        super.onDestroy();
        stopPlayback();
        dismissWaitingDialog();
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        SortableEntry file = adapter.getItem(position);
        // A tap toggles a check in select mode, switches track while the player bar shows, and
        // otherwise opens the file's context menu.
        if(adapter.isSelectMode()){
            file.selected = !file.selected;
            adapter.notifyDataSetChanged();
        }else if(isPlayerVisible()){
            play(file);
        }else{
            // Remembered so the menu can still find the tapped file: a menu opened by
            // showContextMenu() rather than a long press carries no adapter position, or that of
            // the row at the list's top left. It is reset to -1 when the menu closes.
            contextPosition = position;
            voiceList.showContextMenu();
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
        case R.id.voice_menu_select:
            // Playback stops before select mode so the player bar is hidden while files are
            // checked.
            stopPlayback();
            enterSelectMode();
            break;
        case R.id.voice_menu_cancel:
            exitSelectMode();
            break;
        case R.id.voice_menu_delete:
            showDeleteSelectedDialog();
            break;
        case R.id.voice_menu_select_all:
            adapter.selectAll();
            break;
        case R.id.voice_menu_select_none:
            adapter.selectNone();
            break;
        case R.id.voice_menu_select_reverse:
            adapter.invertSelection();
            break;
        }
        // Every item is reported as handled, including ids not listed here.
        return true;
    }
    /**
     * Runs again after each invalidateOptionsMenu; clearing first stops the two menu sets from
     * stacking.
     */
    @Override
    
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        if(adapter.isSelectMode()){
            getMenuInflater().inflate(R.menu.record_list_activity_options_select, menu);
        }else{
            getMenuInflater().inflate(R.menu.record_list_activity_options_normal, menu);
        }
        return true;
    }
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        // Only the user's drags seek; bar changes made by updateProgress have fromUser false and
        // are ignored.
        if(fromUser && player != null){
            player.seekTo(progress);
        }
    }
    
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Pauses while the thumb is dragged so the timer does not move it back under the finger.
        stopProgressUpdates();
        pausePlayback();
    }
    
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Playback restarts after any drag, even if it was paused before; the second start call
        // just replaces the update resumePlayback posted.
        resumePlayback();
        startProgressUpdates();
    }
    
}
