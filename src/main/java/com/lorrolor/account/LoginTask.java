/*
 * Logs a user in on a background thread in one of two ways: by checking for a login saved on the
 * device, or by posting a username and password to the URL passed to execute. A successful server
 * login is written as a single row, keyed by LOGINID, into a local SQLite table. The saved-login
 * check reads that row and logout deletes it. The outcome and a user-facing message, both set
 * during doInBackground, are handed to the delegate in onPostExecute on the UI thread.
 */
package com.lorrolor.account;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.lorrolor.Connectivity;
import com.lorrolor.OAuthRequest;
import com.lorrolor.R;
import com.soundcloud.api.Http;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginTask extends AsyncTask<String, Void, Boolean>
{

    /**
     * Fixed key of the one Login row. The INSERT OR REPLACE and the DELETE in logout both target
     * it, so the device holds at most one stored login.
     */
    public static final int LOGINID = 1;

    public interface LoginTaskDelegate
    {
        void loginTaskComplete(Boolean success, String message);
    }

    /**
     * Written on the worker thread in doInBackground and read in onPostExecute. It stays empty if
     * a caught exception ends the login, so the delegate can get false with an empty message.
     */
    private String strMessage = "";
    private LoginTaskDelegate delegate;
    private Activity activity;

    /**
     * A Boolean rather than a boolean: the username/password constructor leaves it null, which
     * doInBackground treats as false.
     */
    private Boolean bUseCurrent;

    private String username, password;

    /**
     * Saved-login mode when bUseCurrent is true; username and password stay null until read from
     * storage.
     */
    public LoginTask(Activity activity, LoginTaskDelegate delegate, Boolean bUseCurrent)
    {
        this.activity = activity;
        this.delegate = delegate;
        this.bUseCurrent = bUseCurrent;
    }

    public LoginTask(Activity activity, LoginTaskDelegate delegate, String username, String password)
    {
        this.activity = activity;
        this.delegate = delegate;
        this.username = username;
        this.password = password;
    }

    @Override
    protected Boolean doInBackground(String... urls)
    {
        Boolean bSuccess = false;
        // execute must be given at least one argument, because urls[0] is read unguarded; only the
        // first is used as the login URL.
        String url = urls[0];

        // The connectivity check runs before the mode is chosen, so when it fails even the
        // saved-login check, which makes no request, is skipped.
        if (!Connectivity.isNetworkOnline(activity))
        {
            Log.i(getClass().getSimpleName(), "No Connection");
            strMessage = "No Connection.  Please try again";
            return bSuccess;
        }

        if (url != null && !url.equalsIgnoreCase(""))
        {
            SQLiteDatabase myDb = null;

            // If we are checking for existing credentials, load them from storage
            if (this.bUseCurrent != null && this.bUseCurrent)
            {
                try
                {
                    myDb = this.activity.openOrCreateDatabase(this.activity.getResources().getString(R.string.dbName), Context.MODE_PRIVATE, null);

                    String sql = "SELECT username, token FROM Login where loginId = '" + LOGINID + "'";

                    Log.i(getClass().getSimpleName(), "SQL: " + sql);

                    // If the Login table has never been created because no server login has
                    // succeeded yet, this query throws SQLException. It is caught below and
                    // execution falls through to the credential checks, which with the saved-login
                    // constructor end with "Please enter your username".
                    Cursor c = myDb.rawQuery(sql, null);

                    // Read the response from the cursor object.  Only using the first record: the password is not
                    // stored, so its token stands for the login
                    if (c != null && c.moveToNext())
                    {
                        this.username = c.getString(0);
                        // Success here means only that a non-empty token is stored; the token is
                        // not checked with the server. A login saved with an empty token, because
                        // the server sent no token field, yields false.
                        bSuccess = c.getString(1) != null && !c.getString(1).equals("");

                        if (!c.isClosed())
                        {
                            c.close();
                        }
                        return bSuccess;
                    }
                    else
                    {
                        strMessage = "No Login Stored";
                        if (c != null)
                            c.close();
                        return bSuccess;
                    }
                }
                catch (SQLException e)
                {
                    e.printStackTrace();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    if (myDb != null)
                        myDb.close();
                }
            }

            // Fields are validated only after the connectivity and URL checks, so an offline user
            // sees the connection message even with empty fields.
            if (this.username != null && !this.username.equalsIgnoreCase(""))
            {
                if (this.password != null && !this.password.equalsIgnoreCase(""))
                {
                    Log.i(getClass().getSimpleName(), "Login URL: " + url);

                    try
                    {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("username", this.username);
                        params.put("password", this.password);

                        // Send authentication request
                        OAuthRequest request = new OAuthRequest(url, "", "", "", params);
                        request.setRequestMethod("POST");
                        String response = request.sendRequest();

                        if (response != null && !response.equals(""))
                        {
                            // The raw response goes through Http.formatJSON before parsing. A body
                            // that still isn't valid JSON throws JSONException, which is caught
                            // below with no message set.
                            String formatted = Http.formatJSON(response);

                            JSONObject jObject = new JSONObject(formatted);

                            // The comparison ignores case, so "SUCCESS" also counts, while a
                            // missing result key is treated as a rejected login.
                            if (jObject.has("result") && jObject.getString("result").equalsIgnoreCase("success"))
                            {
                                Log.i(getClass().getSimpleName(), "Login - Success");

                                String id = jObject.has("ID") ? jObject.getString("ID") : "";

                                String token = jObject.has("token") ? jObject.getString("token") : "";

                                // Store the login (its token, not the password) in local db
                                myDb = this.activity.openOrCreateDatabase(this.activity.getResources().getString(R.string.dbName), Context.MODE_PRIVATE, null);
                                // The table is created only here, on success, which is why the
                                // saved-login query can fail before the first login.
                                String createSQL = "CREATE TABLE IF NOT EXISTS Login(loginId TEXT PRIMARY KEY ASC, userId TEXT, username TEXT, password TEXT, token TEXT);";
                                myDb.execSQL(createSQL);

                                // The password column exists but is left out of the insert, so it
                                // stays null. Replacing on the fixed loginId overwrites any
                                // previously stored user.
                                String sql = "INSERT OR REPLACE INTO Login(loginId, userId, username, token) " +
                                    "VALUES('" + LOGINID + "', ?, ?, ?);";

                                Log.i(getClass().getSimpleName(), "SQL Insert: " + sql);

                                myDb.execSQL(sql, new Object[] { id, this.username, token });

                                // Set only after the insert, so a database error at that point
                                // reports failure even though the server accepted the credentials.
                                bSuccess = true;
                            }
                            else
                            {
                                Log.i(getClass().getSimpleName(), "Login - Failed");
                                strMessage = "Invalid Username/Password. Please try again";
                            }
                        }
                        else
                        {
                            strMessage = "Invalid response from the server.  Please try again. (code: 1002)";
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    catch (SQLException e)
                    {
                        e.printStackTrace();
                    }
                    catch (OutOfMemoryError e)
                    {
                        e.printStackTrace();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        if (myDb != null)
                            myDb.close();
                    }
                }
                else
                {
                    strMessage = "Please enter your password";
                }
            }
            else
            {
                strMessage = "Please enter your username";
            }
        }
        else
        {
            Log.i(getClass().getSimpleName(), "No URL");
            strMessage = "An internal error occurred.  Please reset your app (code: 1001)";
        }

        return bSuccess;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        if (this.delegate != null)
        {
            this.delegate.loginTaskComplete(success, this.strMessage);
        }
    }

    /**
     * Runs synchronously on the calling thread, not through the task. Deleting the LOGINID row
     * makes a later saved-login check report "No Login Stored"; failures are only printed.
     */
    public void logout()
    {
        Log.i(getClass().getSimpleName(), "Logout");

        SQLiteDatabase myDb = null;

        try
        {
            myDb = this.activity.openOrCreateDatabase(this.activity.getResources().getString(R.string.dbName), Context.MODE_PRIVATE, null);

            String sql = "DELETE from Login where loginId = '" + LOGINID + "'";

            Log.i(this.getClass().getSimpleName(), "SQL Insert: " + sql);

            myDb.execSQL(sql);
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        catch (OutOfMemoryError e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (myDb != null)
            {
                myDb.close();
            }
        }
    }
}
