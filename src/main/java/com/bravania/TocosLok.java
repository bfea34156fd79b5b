/*
 * Produces a device- and customer-specific pre-activation code, checks a registration key against
 * it, and stores and rechecks the resulting license record in the Runs table of the FlySettings
 * database. The constructor derives a five-letter device serial and then calls RunMe, which sets
 * mStatus and mDaysLeft from the stored record. Numbers become letter strings through Permutate
 * and are read back through PermuteSearch. Strings pass through letter-substitution tables with
 * ScramString and are turned back with ReverseScram.
 */
package com.bravania;

import android.content.Context;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

public class TocosLok {
	  /**
	   * Device serial built in the constructor, compared in Register and used as the decryption
	   * key in RunMe.
	   */
	  String mSer = "";
	  /**
	   * Static, so every new instance overwrites the context used by all instances.
	   */
	  static Context mContext;
	  /**
	   * Set by RunMe: 0 when there is no record, 8 on a customer mismatch, 2 when expired, 7 when
	   * four or fewer days are left, 3 otherwise; it stays unchanged on a package-name mismatch or
	   * an exception.
	   */
	  int mStatus = 0;
	  int mCustomerID = 0;
	  int mDaysLeft = 0;
	  int mPackageID = 0;
	  String mPackageName = "";
	
	  /**
	   * Reference order for ScramString and ReverseScram: the letter at position k here maps to
	   * position k in a table.
	   */
	  static String alphabet = "abcdefghijklmnopqrstuvwxyz";
	  static String kbAlphaBet = "qwertyuiopasdfghjklzxcvbnm";
	  static String preActivationBet = "qazwsxedcrfvtgbyhnujmikolp";
	  static String activationBet = "mnbvcxzlkjhgfdsapiuytorewq";
	  
	public TocosLok(Context context,int PackageID, String PackageName,int CustomerID){
		mContext = context;
		mPackageID = PackageID;
		mPackageName = PackageName ;
		
		// 18278..475253 is exactly the range Permutate turns into four letters (AAAA..ZZZZ);
		// otherwise RunMe never runs, mCustomerID stays 0 and mStatus stays 0.
		if ((CustomerID < 18278) | (CustomerID > 475253)){
			Utilities.MessageBox(mContext, "CustomerID is out of range");
			return;
		}
		mCustomerID = CustomerID;
		
		try {
			mSer = android.provider.Settings.Secure.getString(
					context.getContentResolver(),
					android.provider.Settings.Secure.ANDROID_ID).replace("0", "");
			
			// Takes the first two characters and the last three, uppercased: "a1b2c3d4e5" gives
			// "a14E5".
			mSer = mSer.substring(0, 2) + mSer.substring(mSer.length() - 3).toUpperCase();
		} catch (Exception ex) {
			// Used when ANDROID_ID is unavailable or too short for the substrings.
			mSer = "98765";
		}

		// Every digit becomes a letter ("a14E5" turns into "aEMEI"), because ScramString throws on
		// any character missing from alphabet.
		mSer = mSer.replace("0", "H");
		mSer = mSer.replace("1", "E");
		mSer = mSer.replace("2", "S");
		mSer = mSer.replace("3", "A");
		mSer = mSer.replace("4", "M");
		mSer = mSer.replace("5", "I");
		mSer = mSer.replace("6", "B");
		mSer = mSer.replace("7", "R");
		mSer = mSer.replace("8", "D");
		mSer = mSer.replace("9", "U");

		RunMe();
	}
	
	public int Status() {
		Log.d("djdjd", mStatus + "hello");
		return mStatus;
	}
	
	/**
	 * Layout before scrambling: four customer letters, serial[0..2), day count letters, "B",
	 * serial[2..5), package letters, then a validator letter inserted. If a step throws, whatever
	 * was built so far is returned, uppercased.
	 */
	public String PreActivation() {		
		int validatorPos;
		String validatorLetter;
		String tmpBuilder = "";
		
		try{
			Calendar dtNow = Calendar.getInstance();
			Calendar dt = Calendar.getInstance();
			dt.set(2008, 0, 1);
			
			tmpBuilder = Permutate(mCustomerID);
			tmpBuilder += mSer.substring(0, 2);

			// Whole days since 1 January 2008 at the current time of day; its letter length grows
			// with the count (702..18277 days give three letters).
			tmpBuilder += Permutate((int) ((dtNow.getTimeInMillis() - dt.getTimeInMillis()) / (1000 * 60 * 60 * 24)));
			tmpBuilder += "B";
			tmpBuilder += mSer.substring(2, 5);
			tmpBuilder += Permutate(mPackageID);
			
			// Position is the last decimal digit plus 4, so 4..13. For ID 18283 the position is 7,
			// and the letter is the fourth letter of "AAAF", "F".
			validatorPos = Integer.parseInt(String.valueOf(mCustomerID).substring(String.valueOf(mCustomerID).length() - 1)) + 4;
			validatorLetter = Permutate(mCustomerID).substring(3, 3 + 1);
			tmpBuilder = tmpBuilder.substring(0, validatorPos) + validatorLetter + tmpBuilder.substring(validatorPos);
			
			tmpBuilder = ScramString(tmpBuilder, kbAlphaBet);
			tmpBuilder = ScramString(tmpBuilder, preActivationBet);
		} catch(Exception ex) {
			Utilities.MessageBox(mContext, ex.toString());
		}

		return tmpBuilder.toUpperCase();

	}

	/**
	 * The stored record holds the customer letters in [0,4), expiry day letters in [7,10) and the
	 * package name from index 13, as written by Register.
	 */
	public void RunMe() {
		String workingKey;
		Calendar dt = Calendar.getInstance();
		Calendar dtNow = Calendar.getInstance();
		dt.set(2008, 0, 1);

		try {
			ArrayList<String> mT = new ArrayList<String>();
			SqliteClass db = new SqliteClass((Context)mContext, "FlySettings",mT);
			db.open();			
			String[][] aRData = db.Find("Select rKey from Runs",true);
			db.close();

			if(db.RecordCount()==0){				
				mStatus = 0;
				return;
			}else{
				workingKey = EncryptionClass.decrypt(mSer, aRData[0][0]);
				// On a package-name mismatch it returns without touching mStatus.
				if (workingKey.substring(13).toUpperCase().compareTo(mPackageName.toUpperCase()) != 0){
					Log.d("dkdk", "jhhh");
					return;
				}
			}	
		} catch (Exception ex) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			Log.d("dkdk", sw.toString());
	
			return;
		}

		Log.d("djdjd", mStatus + "hello");

		if (mCustomerID != PermuteSearch(workingKey.substring(0, 0 + 4))) {
			mStatus = 8;
		} else {
			// Expiry is 1 January 2008 plus the decoded day count.
			dt.add(Calendar.DATE, PermuteSearch(workingKey.substring(7, 7 + 3)));
			
			if (dt.compareTo(dtNow) < 0) {
				mStatus = 2;
			} else {
				// Truncated day difference plus one: 4.5 days away gives 5 (status 3); 3.2 days
				// gives 4 (status 7).
				mDaysLeft = (int) ((dt.getTimeInMillis() - dtNow.getTimeInMillis()) / (1000 * 60 * 60 * 24) + 1);
				
				if (mDaysLeft <= 4) {
					mStatus = 7;
				} else {
					mStatus = 3;
				}
			}
			Log.d("djdjd", mStatus + "hellog");
		}
	}

	/**
	 * The key needs at least 24 characters; positions 0, 3, 6, 10, 12, 15 and 19 are skipped,
	 * leaving 17 characters.
	 */
	public Boolean Register(String RegistrationKey) {

		String tmpBuilder = "";

		tmpBuilder += RegistrationKey.substring(1, 1 + 2);
		tmpBuilder += RegistrationKey.substring(4, 4 + 2);
		tmpBuilder += RegistrationKey.substring(7, 7 + 3);
		tmpBuilder += RegistrationKey.substring(11, 11 + 1);
		tmpBuilder += RegistrationKey.substring(13, 13 + 2);
		tmpBuilder += RegistrationKey.substring(16, 16 + 3);
		tmpBuilder += RegistrationKey.substring(20, 20 + 4);

		tmpBuilder = ReverseScram(tmpBuilder, kbAlphaBet);
		// After unscrambling: customer letters [0,4), serial [4,9), package letter [9], then extra
		// characters at 10 and [11,17).
		tmpBuilder = ReverseScram(tmpBuilder, activationBet).toUpperCase();
		
		String code = tmpBuilder.substring(4, 4 + 5);
		if (PermuteSearch(tmpBuilder.substring(0, 0 + 4)) != mCustomerID) {
			Utilities.MessageBox(mContext,"الكود المدخل غير متوافق مع هذه النسخة \n" + "case CustomerID");			
			return false;
		} else if (mSer.toUpperCase().compareTo(code.toUpperCase()) != 0) {
			Utilities.MessageBox(mContext,"الكود المدخل غير متوافق مع هذه النسخة\n"+ "case Serial");
			return false;
		} else if (PermuteSearch(tmpBuilder.substring(9, 9 + 1)) != mPackageID) {
			Utilities.MessageBox(mContext,"الكود المدخل غير متوافق مع هذه النسخة \n"+ "case PackageID");		
			return false;
		}
		NumberFormat f = new DecimalFormat("00");
		// Customer letters (4) + one char + two-digit package ID (7 becomes "07") + 3 + 3 places
		// the package name at index 13, where RunMe reads it.
		String tmpFinal = tmpBuilder.substring(0, 0 + 4) + tmpBuilder.substring(10, 10 + 1) + f.format(mPackageID)+ tmpBuilder.substring(11, 11 + 3) + tmpBuilder.substring(14, 14 + 3)+ mPackageName;
		try {
			tmpFinal = EncryptionClass.encrypt(tmpBuilder.substring(4, 4 + 5).toUpperCase(), tmpFinal);
		} catch (Exception ex) {
		}
		ArrayList<String> mT = new ArrayList<String>();
		SqliteClass db = new SqliteClass(mContext, "FlySettings",mT);
		db.open();						
		// Deleting first keeps a single row, which RunMe reads as row 0.
		db.Execute("delete from Runs",false);
		db.Execute("Insert into Runs (rKey) Values ('"+tmpFinal+ "')",false);
		

		Utilities.MessageBox((Context)mContext, db.LastErrorMessage());

		db.close();


		return true;

	}
	

	/**
	 * Uniform over the inclusive range: range times nextDouble lies in [0, range) and is
	 * truncated, so 1..6 yields 0..5 plus 1.
	 */
	public static int RandomInteger(int aStart, int aEnd) {

		Random aRandom = new Random();
		int range = aEnd - aStart + 1;
		int fraction = (int) (range * aRandom.nextDouble());
		int randomNumber = fraction + aStart;
		return randomNumber;
	}

	/**
	 * Returns a number with exactly NumberOfDigits digits, e.g. 3 gives 100..999.
	 */
	public static String RandomFiller(int NumberOfDigits) {
		Random aRandom = new Random();
		long aStart = (long) Math.pow(10, NumberOfDigits - 1);
		long aEnd = (long) Math.pow(10, NumberOfDigits) - 1;
		long range = aEnd - aStart + 1;
		long fraction = (long) (range * aRandom.nextDouble());
		long randomNumber = fraction + aStart;
		return String.valueOf(randomNumber);
	}

	/**
	 * Bijective base 26: 0 is A, 25 is Z, 26 is AA, 701 is ZZ, 18278 is AAAA. For 27: 27 % 26 = 1
	 * gives "B", then (27 - 1) / 26 = 1, so the prefix is Permutate(0) = "A", giving "AB".
	 */
	public static String Permutate(int NumberToPermute) {
		String p = String.valueOf((char) ((NumberToPermute % 26) + 65));
		int i = ((NumberToPermute) - (NumberToPermute % 26)) / 26;

		if (i > 0)
		    p = Permutate(i - 1) + p;

		return p;
	}
	
	public static int PermuteSearch(String searchString) {
		return PermuteSearch(searchString, -1);
	}

	/**
	 * Inverse of Permutate by binary search over the numbers whose letters have the same length as
	 * the input; a length of 5 returns -1. For lengths 1 to 4 the first string sorts before the
	 * last, so inverseOrder stays false. A miss returns first - 1, not a match.
	 */
	private static int PermuteSearch(String searchString, int lastEl) {
		int last, first = 0, middle = -1;
		Boolean inverseOrder = false;
		String s = searchString.toUpperCase();

		switch (s.length()) {
			case 1 :
				if (lastEl == -1) {
					lastEl = 25;
					first = 0;
				}
			    break;
			case 2 :
				if (lastEl == -1) {
					lastEl = 701;
					first = 26;
				}
			    break;
			case 3 :
				if (lastEl == -1) {
					lastEl = 18277;
					first = 702;
				}
			    break;
			case 4 :
				if (lastEl == -1) {
					lastEl = 475253;
					first = 18278;
				}
			    break;
			case 5 :
				return middle;
			default :
				break;
		}
		last = lastEl;

		if (Permutate(first).compareTo(Permutate(last)) > 0)
		    inverseOrder = true;

		while (true) {
		    middle = (first + last) / 2; // compute mid point.
		    if (Permutate(middle).compareTo(s) == 0)
		    	break; // found it.
		    if ((Permutate(middle).compareTo(s) < 0) ^ inverseOrder) // repeat search in top half.
		        first = middle + 1;
		    else
		        last = middle - 1; // repeat search in bottom half.
		    if (first > last) {
		        // not found: position just before the insertion point
		        middle = first - 1;
		        break;
		    }
		}

		return middle;
	}
	
	public static String ScramString(String source,String scramerString){
		String tmpScram ="";
		
		// Each character is lowercased, found in alphabet and replaced by the table letter at the
		// same index; output takes the table's case.
		for(char c : source.toCharArray()){
			tmpScram += scramerString.substring(alphabet.indexOf(String.valueOf(c).toLowerCase()),alphabet.indexOf(String.valueOf(c).toLowerCase())+1);
		}
		
		return tmpScram;
	}
	
	public static String ReverseScram(String scrambledText,String resolver){
		String tmpScram ="";
		
		// Looks each character up in resolver and takes the alphabet letter at that index; when
		// the table holds each letter once, this undoes ScramString with the same table.
		for(char c : scrambledText.toCharArray()){
			tmpScram += alphabet.substring(resolver.indexOf(String.valueOf(c).toLowerCase()),resolver.indexOf(String.valueOf(c).toLowerCase())+1);
		}
		
		return tmpScram;
	}
}
