package com.evremex.systems.rentcafe.resident.adcp.utils;

import android.app.SearchManager;
import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.webservices.RegistrationPropertyNameSearchWs;

import java.util.ArrayList;

/**
 * Returns recent search history and, for long enough queries, property names from the switchboard
 * web service, with the web results listed first.
 */
public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider
{
    /**
     * This must equal the provider authority declared in the manifest and the one used when saving
     * recent queries.
     */
    public final static String AUTHORITY = "com.evremex.systems.rentcafe.resident.adcp.utils.SearchSuggestionProvider";

    /**
     * The mode must match the mode used when saving queries, or the stored history will not line
     * up with the columns read here.
     */
    public final static int MODE = DATABASE_MODE_QUERIES;

    /**
     * The query string must be longer than this number of characters to cause the switchboard provider
     * to query for new properties.
     */
    private static final int SWITCH_PROVIDER_QUERY_LENGTH = 3;

    public SearchSuggestionProvider()
    {
        setupSuggestions(AUTHORITY, MODE);
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder)
    {
        final Cursor cursor;

        //Get the suggestions from history
        cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);

        //Get the current search string
        final String searchText;

        if (selectionArgs.length > 0)
        {
            // The first selection argument holds the text typed so far.
            searchText = selectionArgs[0];
        }
        else
        {
            //Default to no text
            searchText = "";
        }

        //Attempt to get a list of suggestions

        //If the minimum requirements are met
        if (searchText.length() > SWITCH_PROVIDER_QUERY_LENGTH)
        {
            // Only text of 4 or more characters reaches here. For example, "Oaks" queries the
            // service and "Oak" does not.
            try
            {
                //Store the max ID of the list
                int maxId = 0;

                //If there are suggestions from the history
                if (cursor.moveToFirst())
                {
                    //Cursor has moved to the location 1 after the first history
                    while (cursor.moveToNext())
                    {
                        final int id = cursor.getInt(cursor.getColumnIndexOrThrow(BaseColumns._ID));

                        //This becomes the max ID
                        if (maxId < id)
                        {
                            maxId = id;
                        }
                    }
                }

                //Query the switchboard for a matching list
                final RegistrationPropertyNameSearchWs propertySearch = new RegistrationPropertyNameSearchWs();

                propertySearch.setSearchText(searchText);

                // This call fills the list that is read back below.
                propertySearch.getPropertyNames(getContext(), Common.getCountry(getContext()));

                //Get the list that was returned
                final ArrayList<String> propertyNames = propertySearch.getPropertyNames();

                //Set up a MatrixCursor to hold the suggestions
                final MatrixCursor switchboardCursor = new MatrixCursor(cursor.getColumnNames());

                //Iterate through search results
                for (String propertyName : propertyNames)
                {
                    //Create an array to hold service result row
                    final Object[] row = new Object[cursor.getColumnCount()];

                    //Add the new column values
                    row[cursor.getColumnIndexOrThrow(BaseColumns._ID)] = maxId + 1;
                    // Rows follow the history cursor's column layout so the MergeCursor can
                    // combine the two. If a needed column is missing, an exception is thrown and
                    // the plain history is returned. With no history rows, maxId stays 0 and each
                    // row gets _ID 1.
                    row[cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)] = propertyName;
                    // SUGGEST_COLUMN_QUERY is the text submitted as the search when this
                    // suggestion is picked.
                    row[cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_QUERY)] = propertyName;

                    //Add the new row
                    switchboardCursor.addRow(row);
                }

                //Combine the two cursors
                final MergeCursor mergeCursor = new MergeCursor(new Cursor[] {switchboardCursor, cursor});

                //Display the merged cursor
                return mergeCursor;
            }
            catch(RentCafeResidentException e)
            {
                //Failed to get the list from switchboard provider.  No message.
            }
            catch (Exception e)
            {
                //Other error.  Just log it.
                Common.logException(e);
            }
        }

        //Just return the cursor from history
        return cursor;
    }
}
