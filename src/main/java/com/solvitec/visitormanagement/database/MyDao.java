/*
 * Room access to the offline guest queue: insert one row, read all rows, delete one row by id.
 */
package com.solvitec.visitormanagement.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface MyDao {

    @Insert
    void addGuest(AddGuestModel addGuestModel);

    @Query("SELECT * FROM AddGuestModel")
    List<AddGuestModel> getAddedGuest();

    @Query("DELETE FROM AddGuestModel WHERE id = :id")
    void deleteGuestById(int id);
}
