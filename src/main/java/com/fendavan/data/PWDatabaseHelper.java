package com.fendavan.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.fendavan.bow.R;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Database helper class used to manage the creation and upgrading of your database. This class also usually provides
 * the DAOs used by the other classes.
 */
public class PWDatabaseHelper extends OrmLiteSqliteOpenHelper
{

	private static final String DATABASE_NAME = "PWDataStore.db";

	/**
	 * Bumping this number makes onUpgrade run on existing installs, so every bump needs a matching
	 * step there.
	 */
	private static final int DATABASE_VERSION = 3;

	public static final String PW_DOMAIN_OBJECT_TABLE_NAME = "pw_domain_objects";

	private static final String TAG = "PWDatabaseHelper";

	// the DAO object we use to access the PWArticles table
	private Dao<PWArticle, Integer> PWArticleDao = null;

	public PWDatabaseHelper(Context context)
	{
		// Table configs come from the raw ormlite_config resource, which must stay in step with
		// the annotated PWArticle fields.
		super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
	}

	/**
	 * This is called when the database is first created. Usually you should call createTable statements here to create
	 * the tables that will store your data.
	 */
	@Override
	public void onCreate(SQLiteDatabase sqliteDatabase, ConnectionSource connectionSource)
	{
		try
		{
			Log.i(TAG, "Creating PWDomainObject Table");
			// Table CREATION

			TableUtils.createTable(connectionSource, PWArticle.class);

			Log.i(TAG, "created new entries in onCreate: ");
		}
		catch (final SQLException e)
		{
			Log.e(TAG, "Can't create database", e);
			// Rethrown unchecked so a failed create aborts opening the database instead of leaving
			// it without the articles table.
			throw new RuntimeException(e);
		}
	}


	/**
	 * Each article is its own create call, so a failure partway leaves the earlier ones stored and
	 * the exception reaches the caller. An empty list stores nothing and still returns true.
	 */
	public  boolean insertArticles(ArrayList<PWArticle> articleList) throws SQLException {
		final Dao<PWArticle, Integer> dao =  getPWArticleDataDao();

        for (PWArticle article: articleList) {
            dao.create(article);
            Log.i(TAG, "Creating Article: " + article.getTitle());
        }
		return true;

	}

	/**
	 * This is called when your application is upgraded and it has a higher version number. This allows you to adjust
	 * the various data to match the new version number.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion)
	{
        Log.i(PWDatabaseHelper.class.getName(), "Creating PWDomainObject UPGRADE3");
		try {
			final Dao<PWArticle, Integer> dao = getPWArticleDataDao();

            // Version 1 lacks articleType; version 2 already has it, so only version 1 gets this
            // column.
            if(oldVersion == 1){
                dao.executeRaw("ALTER TABLE `PWArticles` ADD COLUMN articleType STRING;");
            }
			// Runs for both 1 and 2, so an install at version 1 gets all six columns in one pass.
			if(oldVersion < 3)
            {
                dao.executeRaw("ALTER TABLE `PWArticles` ADD COLUMN imageUrlRemote STRING;");
                dao.executeRaw("ALTER TABLE `PWArticles` ADD COLUMN imageUrl2Remote STRING;");
                dao.executeRaw("ALTER TABLE `PWArticles` ADD COLUMN imageUrl3Remote STRING;");
                dao.executeRaw("ALTER TABLE `PWArticles` ADD COLUMN articlePath STRING;");
                dao.executeRaw("ALTER TABLE `PWArticles` ADD COLUMN contentUrl STRING;");
                // Existing rows are wiped, so after this upgrade articles have to be fetched and
                // stored again.
                dao.executeRaw("DELETE FROM `PWArticles`;");
            }

		}
		catch (SQLException e)
		{
			// The error is only logged, so a failed ALTER still leaves the database marked at the
			// new version.
			Log.e(TAG, "Exception: ", e);
		}
	}

	/**
	 * Returns the Database Access Object (DAO) for our PWArticle class. It will create it or just give the cached
	 * value.
	 */
	public Dao<PWArticle, Integer> getPWArticleDataDao() throws SQLException
	{
		// The DAO is built once and cached until close clears it.
		if (PWArticleDao == null)
		{
			PWArticleDao = getDao(PWArticle.class);
		}
		return PWArticleDao;
	}

	/**
	 * Close the database connections and clear any cached DAOs.
	 */
	@Override
	public void close()
	{
		super.close();
		// Cleared after the parent close so the next getPWArticleDataDao call builds a fresh DAO.
		PWArticleDao = null;
	}

}
