package com.solvitec.visitormanagement.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * The local queue of guests added offline. The screens use it on the main thread.
 */
@Database(entities = {AddGuestModel.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    private static AppDatabase instance;

    public abstract MyDao myDao();

    public static synchronized AppDatabase getInstance(Context context) {
        if (instance == null) {
            instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "guest_database")
                    .allowMainThreadQueries()
                    .build();
        }
        return instance;
    }
}
