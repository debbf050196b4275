/*
 * Lets the user pick installed non-system apps in a dialog and stores the picks as one string of
 * package names joined by "|". Opening the dialog reads the stored string into a map and builds an
 * adapter that loads the apps on a background task. When loading ends, the adapter calls back to
 * rebuild a boolean array indexed by row; checkbox changes then update that array through the
 * OnMultiSelectListener methods. A positive close joins the checked rows in row order and persists
 * them, and the same string goes into saved instance state. A click shows an upgrade prompt
 * instead of the dialog when a config provider reports a license level other than PURCHASED.
 */
package com.galrilor.screebl.prefs;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galrilor.screebl.R;
import com.galrilor.screebl.ScreeblBackgroundService;
import com.galrilor.screebl.ScreeblConfigProvider;
import com.galrilor.screebl.ScreeblUtility;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Preference for selecting installed, non-system apps.
 */
public class AppSelectPreference extends DialogPreference implements OnMultiSelectListener
{
    /**
     * ListView listing the installed apps.
     */
    ListView listView;

    /**
     * Progress bar indicating that a load is in work.
     */
    ProgressBar progressBar;

    /**
     * List adapter containing the list of installed apps.
     */
    AppListAdapter appListAdapter;

    /**
     * Holds the initial state of the persisted list of selected apps when {@link #onCreateDialogView()}
     * is called.
     */
    private Map<String, Boolean> persistedAppExceptions = new HashMap<String, Boolean>();

    /**
     * One flag per adapter row, in the adapter's row order; it is resized only by
     * recreateSelectionModel, so it is null until a dialog view has been created.
     */
    private boolean[] selections;
    /**
     * Separator in the persisted value; it is a regex metacharacter, so it is escaped wherever the
     * value is split.
     */
    private static final String SEP = "|";

    public AppSelectPreference( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }

    public AppSelectPreference( Context context, AttributeSet attrs, int defStyle )
    {
        super( context, attrs, defStyle );
    }

    @Override
    protected View onCreateDialogView()
    {
        // Reloads the map from the stored value on each opening; an unset preference reads as "",
        // which gives an empty map.
        persistedAppExceptions = fromPersistedPreferenceValue( getPersistedString( "" ) );
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View lRet = inflater.inflate( R.layout.app_select, null );
        listView = (ListView) lRet.findViewById( R.id.listView );
        progressBar = (ProgressBar) lRet.findViewById( R.id.progress );
        // The adapter's constructor starts the background load, so rows arrive after this method
        // returns.
        appListAdapter = new AppListAdapter( getContext() );
        appListAdapter.setOnMultiSelectListener( this );

        listView.setAdapter( appListAdapter );

        // Sizes the selections to the rows present now, which may be none; updateSelectionModel
        // sizes them again once the load adds rows.
        recreateSelectionModel( appListAdapter );
        return lRet;
    } // onCreateDialogView

    /**
     * Builds a new array the length of the adapter and sets a row true only when its package maps
     * to Boolean.TRUE in persistedAppExceptions; absent packages stay false. A null adapter leaves
     * the old array in place.
     */
    private void recreateSelectionModel( AppListAdapter adapter )
    {
        if ( adapter != null )
        {
            selections = new boolean[adapter.getCount()];
            // The adapter is filled asynchronously, so the selections are
            // rebuilt from the persisted set each time.
            for ( int i = 0; i < selections.length; ++i )
            {
                // The row's package name comes from the field appListAdapter, not the parameter;
                // both are the same object in every shown call.
                String pName = appListAdapter.getItem( i );
                Boolean selected = persistedAppExceptions.get( pName );
                if ( selected != null && selected.booleanValue() )
                {
                    selections[i] = true;
                }
            }
        }
    } // recreateSelectionModel

    @Override
    protected void onDialogClosed( boolean positiveResult )
    {
        // Cancelling or dismissing leaves the stored value untouched.
        if ( positiveResult )
        {
            String persistStr = calculatePersistStringFromCurrentState();
            persistString( persistStr );
        }
    } // onDialogClosed

    /**
     * Rows com.a, com.b and com.c with the last two checked give "com.b|com.c". It returns ""
     * before a dialog view exists, and the starting set while the rows are still loading.
     */
    private String calculatePersistStringFromCurrentState()
    {
        ArrayList<CharSequence> selectedAppPackages = new ArrayList<CharSequence>();
        // A list that is not visible is taken as still loading, so the starting set is returned
        // instead of the empty or partial selection array. The set comes from a HashMap, so its
        // order is not fixed.
        if ( listView != null && listView.getVisibility() != View.VISIBLE )
        {
            selectedAppPackages.addAll( persistedAppExceptions.keySet() );
            return toPersistedPreferenceValue( selectedAppPackages );
        }
        if ( selections != null )
        {
            for ( int i = 0; i < selections.length; ++i )
            {
                if ( selections[i] )
                {
                    // Just add the entries in order of their app index,
                    // so that their stored ordering is always consistent,
                    // regardless of the order of their selections.
                    selectedAppPackages.add( appListAdapter.getAppInfo( i ).packageName );
                }
            }
            return toPersistedPreferenceValue( selectedAppPackages );
        }
        // Reached only when no dialog view has been created yet, so selections is null.
        return "";
    } // calculatePersistStringFromCurrentState

    @Override
    protected Parcelable onSaveInstanceState()
    {
        final Parcelable superState = super.onSaveInstanceState();
        final SavedState myState = new SavedState( superState );
        // Stores the current, possibly unsaved, checks rather than the persisted value, so they
        // are not lost when the state is rebuilt.
        myState.currentStateString = calculatePersistStringFromCurrentState();
        return myState;
    } // onSaveInstanceState

    @Override
    protected void onRestoreInstanceState( Parcelable passedState )
    {
        SavedState state = (SavedState) passedState;
        super.onRestoreInstanceState( state.getSuperState() );
        // The restored string becomes the set that recreateSelectionModel reads;
        // onCreateDialogView replaces it again from the persisted value.
        persistedAppExceptions = fromPersistedPreferenceValue( state.currentStateString );
    } // onRestoreInstanceState
    
    /**
     * Carries the selection string alongside the state of the superclass.
     */
    private static class SavedState extends Preference.BaseSavedState
    {
        public String currentStateString = "";

        public SavedState( Parcelable superState )
        {
            super( superState );
        } // SavedState

        @Override
        public void writeToParcel( Parcel out, int flags )
        {
            super.writeToParcel( out, flags );
            // Written after the superclass fields; the Parcel constructor reads in the same order,
            // so the two must change together.
            out.writeString( currentStateString );
        } // writeToParcel

        private SavedState( Parcel in )
        {
            super( in );
            // Reads back what writeToParcel wrote last; readString may return null if a null was
            // written.
            currentStateString = in.readString();
        } // SavedState

        /**
         * Parcelable requires this static field so the framework can rebuild SavedState from a
         * Parcel.
         */
        @SuppressWarnings( "unused" )
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel( Parcel in )
            {
                return new SavedState( in );
            } // createFromParcel

            public SavedState[] newArray( int size )
            {
                return new SavedState[size];
            } // newArray
        }; // CREATOR
    } // SavedState

    @Override
    public void onMultiSelectOccurred( int index, boolean isSelected )
    {
        // Indexes at or past the array's end are ignored, which covers rows shown before the array
        // is resized.
        if ( index < selections.length )
        {
            selections[index] = isSelected;
        }
    } // onMultiSelectOccurred

    @Override
    public boolean isSelected( int index )
    {
        // Rows beyond the array read as unchecked.
        return index >= selections.length ? false : selections[index];
    } // isSelected

    /**
     * Called by the adapter after the loaded rows are added: the array is rebuilt to the new row
     * count from the stored set, then the list is shown and the progress bar hidden, which also
     * switches calculatePersistStringFromCurrentState to reading the array.
     */
    @Override
    public void updateSelectionModel()
    {
        recreateSelectionModel( appListAdapter );
        if ( listView != null )
        {
            listView.setVisibility( View.VISIBLE );
        }
        if ( progressBar != null )
        {
            progressBar.setVisibility( View.GONE );
        }
    } // updateSelectionModel

    private void toast( String m )
    {
        Toast t = Toast.makeText( getContext(), m, Toast.LENGTH_SHORT );
        t.show();
    } // toast

    /**
     * "com.b|com.c" gives {com.b=true, com.c=true}; null or "" gives an empty map. String.split
     * drops trailing empty pieces, so "com.b|" gives only com.b.
     */
    public static Map<String, Boolean> fromPersistedPreferenceValue( String val )
    {
        Map<String, Boolean> lRet = new HashMap<String, Boolean>();
        if ( !isEmpty( val ) )
        {
            final String[] appPackages = val.split( "\\" + SEP );
            for ( final String app : appPackages )
            {
                lRet.put( app, true );
            }
        }
        return lRet;
    }

    /**
     * Copies the list into an array and joins it with the varargs overload.
     */
    public static String toPersistedPreferenceValue( List<CharSequence> entryKeys )
    {
        CharSequence[] entryKeysArr = new CharSequence[entryKeys.size()];
        entryKeys.toArray( entryKeysArr );
        return toPersistedPreferenceValue( entryKeysArr );
    }

    public static String toPersistedPreferenceValue( CharSequence... entryKeys )
    {
        StringBuilder sb = new StringBuilder();
        for ( int i = 0; i < entryKeys.length; ++i )
        {
            sb.append( entryKeys[i] );
            // The separator goes only between items: ("a", "b") gives "a|b", one item gives it
            // alone, and none gives "".
            if ( i < entryKeys.length - 1 )
            {
                sb.append( SEP );
            }
        }
        return sb.toString();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Prevent launching this preference if the user is using the lite/free version.
     */
    @Override
    protected void onClick()
    {
        boolean lPreventDialog = false;
        ScreeblConfigProvider cp = ScreeblBackgroundService.getConfigProvider();
        // A null config provider lets the dialog open; only a provider with a non-PURCHASED level
        // blocks it.
        if ( cp != null )
        {
            if ( cp.getLicenseLevel( getContext() ) != ScreeblConfigProvider.LicenseLevel.PURCHASED )
            {
                lPreventDialog = true;
            }
        }
        if ( lPreventDialog )
        {
            ScreeblUtility.showUpgradeDialog( getContext() );
        }
        else
        {
            super.onClick();
        }
    } // onClick

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Marks this preference's view as available in the pro version only.
     */
    @Override
    protected void onBindView( View view )
    {
        super.onBindView( view );
        ScreeblUtility.augmentPreferenceViewAsProOnly( this, view );
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Checks if is empty.
     * 
     * @param str the str
     * @return true, if is empty
     */
    public static boolean isEmpty( String str )
    {
        return str == null || str.length() == 0;
    } // isEmpty

    /**
     * Rows hold package names in label order; appMap maps each name to its ApplicationInfo for
     * icons, labels and getAppInfo.
     */
    public static class AppListAdapter extends ArrayAdapter<String>
    {
        OnMultiSelectListener multiSelectListener = null;
        /**
         * Filled by the background task before the names are added as rows, so each row has an
         * entry when it is drawn.
         */
        private Map<String, ApplicationInfo> appMap = new HashMap<String, ApplicationInfo>();

        public AppListAdapter( Context context )
        {
            super( context, R.layout.app_row_view, R.id.app_name );
            // Each new adapter starts its own load.
            new LoadTask().execute();
        }

        public ApplicationInfo getAppInfo( int index )
        {
            String pName = getItem( index );
            return appMap.get( pName );
        }

        public void setOnMultiSelectListener( OnMultiSelectListener listener )
        {
            multiSelectListener = listener;
        }

        @Override
        public View getView( final int position, View convertView, ViewGroup parent )
        {
            View ret = convertView;
            // A recycled row view is reused, so every listener and the position tag below are set
            // again for the new position.
            if ( ret == null )
            {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                ret = inflater.inflate( R.layout.app_row_view, null );
            }
            final ImageView iconView = (ImageView) ret.findViewById( R.id.app_icon );
            final TextView nameView = (TextView) ret.findViewById( R.id.app_name );
            final CheckBox cbView = (CheckBox) ret.findViewById( R.id.app_selected );
            String packageName = getItem( position );
            ApplicationInfo info = appMap.get( packageName );
            iconView.setImageDrawable( info.loadIcon( getContext().getPackageManager() ) );
            nameView.setText( info.loadLabel( getContext().getPackageManager() ) );
            // Tapping the icon or the name flips the checkbox, which then reports through the
            // checkbox listener.
            iconView.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v )
                {
                    cbView.setChecked( !cbView.isChecked() );
                }
            } );

            nameView.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v )
                {
                    cbView.setChecked( !cbView.isChecked() );
                }
            } );
            // The tag is updated before setChecked below, so the check change caused by rebinding
            // a recycled row is reported against this position and not the row it showed before.
            cbView.setTag( R.id.listChechBoxPosition, position );
            // Report check changes to the listener by row position.
            cbView.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
                {
                    if ( multiSelectListener != null )
                    {
                        int index = (Integer) buttonView.getTag( R.id.listChechBoxPosition );
                        multiSelectListener.onMultiSelectOccurred( index, isChecked );
                    }

                }
            } );
            // Shows the listener's state for this row; setting it fires the new listener, which
            // writes back the same value.
            if ( multiSelectListener != null )
            {
                cbView.setChecked( multiSelectListener.isSelected( position ) );
            }
            return ret;
        }

        /**
         * Runs the package query and sorting off the UI thread and adds the rows on it.
         */
        public class LoadTask extends AsyncTask<Void, Void, SortedSet<ApplicationInfo>>
        {
            @Override
            protected SortedSet<ApplicationInfo> doInBackground( Void... params )
            {
                final PackageManager packageManager = getContext().getPackageManager();
                // Flags 0 asks for no extra metadata.
                List<ApplicationInfo> installedApps = packageManager.getInstalledApplications( 0 );
                // Apps are ordered by label, ignoring case, then by package name.
                final SortedSet<ApplicationInfo> sortedApps = new TreeSet<ApplicationInfo>( new Comparator<ApplicationInfo>()
                {
                    @Override
                    public int compare( ApplicationInfo lhs, ApplicationInfo rhs )
                    {
                        int i = 0;

                        // Null entries sort first; two nulls are equal.
                        if ( ( lhs == null ) && ( rhs == null ) )
                        {
                            i = 0;
                        }
                        else if ( lhs == null )
                        {
                            i = -1;
                        }
                        else if ( rhs == null )
                        {
                            i = 1;
                        }
                        else
                        {
                            // Concatenating with "" turns the CharSequence label into a String.
                            String lhsName = "" + lhs.loadLabel( packageManager );
                            String rhsName = "" + rhs.loadLabel( packageManager );

                            i = lhsName.compareToIgnoreCase( rhsName );
                            // A TreeSet drops elements that compare as 0, so two apps labelled
                            // "Mail" and "mail" are told apart by package name and both are kept.
                            if ( i == 0 )
                            {
                                i = lhs.packageName.compareTo( rhs.packageName );
                            }
                        }
                        return i;
                    }
                } );

                for ( ApplicationInfo info : installedApps )
                {
                    // Skips entries with FLAG_SYSTEM set, so only apps without it are listed and
                    // mapped.
                    if ( ( info != null ) && ( ( ( info.flags & ApplicationInfo.FLAG_SYSTEM ) == 0 ) ) )
                    {
                        sortedApps.add( info );
                        appMap.put( info.packageName, info );
                    }
                }
                return sortedApps;
            }

            @Override
            protected void onPostExecute( SortedSet<ApplicationInfo> sortedApps )
            {
                getContext().getPackageManager();
                for ( ApplicationInfo app : sortedApps )
                {
                    // Rows are added in the set's sorted order, which is the order the selection
                    // array and persisted string follow.
                    add( app.packageName );
                }
                if ( multiSelectListener != null )
                {
                    // Rebuilds the selections for the new row count before the list is redrawn.
                    multiSelectListener.updateSelectionModel();
                }
                notifyDataSetChanged();
            }
        }
    }
}
