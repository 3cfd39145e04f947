/*
 * Holds a person's profile fields, of which only first_name, address and notes are public; the
 * public constructor starts address and notes as empty strings, and getAllUsers returns a new
 * empty list on each call.
 */
package obmebex.qrattendancemonitor;

import android.content.ContentValues;

import java.util.ArrayList;

public class User {
    
    private String id;
    private String company;
    public String first_name;
    private String last_name;
    private String middle_name;
    private String birthday;
    private String gender;
    private String email;
    private String phone_no;
    private String position;
    public String address;
    public String notes;

    public User(String first_name){

        this.first_name = first_name;
        this.address = "";
        this.notes = "";

    }

    private User(ContentValues content_values){
    }

    public static ArrayList<User> getAllUsers(){

        return new ArrayList<>();

    }

}
