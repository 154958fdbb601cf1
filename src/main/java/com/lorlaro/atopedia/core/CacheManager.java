/*
 * Lazily created singleton that keeps photos and serialized app data on disk. importPhoto picks a
 * public file in a folder on external storage and a private file in the app's files directory,
 * both named from a hashed key. A photo from elsewhere is decoded through the content resolver. A
 * photo already in the public file is rotated from its EXIF tag and downsampled against the screen
 * size. Either result is written as PNG to the private file. The contact list and the list of
 * person ids are serialized into a Contacts directory, and each person gets a hashed directory
 * holding its .dat file. I/O errors are logged and swallowed, so loaders return an empty list or
 * null instead of throwing.
 */
package com.lorlaro.atopedia.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;

import com.lorlaro.atopedia.AtopediaApplication;
import com.lorlaro.atopedia.R;
import com.lorlaro.atopedia.core.data.Contact;
import com.lorlaro.atopedia.core.data.Person;
import com.lorlaro.atopedia.core.util.AppUtils;
import com.lorlaro.atopedia.core.util.ValidationUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Manager to manipulate all informations to cache.
 */
public class CacheManager {
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static CacheManager instance;

    private CacheManager() {
        // Exists only to defeat instantiation.
    }

    /**
     * Get the unique instance of cache manager.
     * 
     * @return The instance of cache manager
     */
    public synchronized static CacheManager getInstance() {
        // The method is synchronized, so concurrent first calls still create only one instance.
        if (instance == null) {
            instance = new CacheManager();
        }
        return instance;
    }

    /**
     * When cloning, it doesn't return the instance.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Rejecting clone keeps the singleton from being duplicated.
        throw new CloneNotSupportedException();
    }

    /**
     * Returns null for an empty path. Otherwise it decodes bounds only, then divides the longer
     * side by the matching side of the button_photo_blue_normal drawable. E.g. a 3000×2000 photo
     * with a 150×100 drawable gives 3000 / 150 = 20 as inSampleSize.
     */
    public Bitmap loadScaledBitmap(String filePath) {
        Bitmap bm = null;
        if (!ValidationUtils.isNotEmpty(filePath)) {
            return bm;
        }

        // Load the default image.
        Drawable sampleImage = AtopediaApplication.getInstance().getResources().getDrawable(R.drawable.button_photo_blue_normal);
        int reqWidth = sampleImage.getIntrinsicWidth();
        int reqHeight = sampleImage.getIntrinsicHeight();

        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        // Raw height and width of image
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize;

        // Compute In Sample Size for good scale and loading.
        if (height > width) {
            inSampleSize = height / reqHeight;
        } else if (width > height) {
            inSampleSize = width / reqWidth;
        } else {
            // For a square image the smaller of the two ratios is used.
            inSampleSize = Math.min((width / reqWidth), (height / reqHeight));
        }

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        options.inPurgeable = true;
        bm = BitmapFactory.decodeFile(filePath, options);

        return bm;
    }

    /**
     * Decodes the file at full size with inSampleSize 1, or returns null for an empty path.
     */
    public Bitmap loadBitmap(String filePath) {
        Bitmap bm = null;
        if (!ValidationUtils.isNotEmpty(filePath)) {
            return bm;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        // Raw height and width of image
        int width = options.outWidth;
        int height = options.outHeight;
        int inSampleSize = 1;

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        options.inPurgeable = true;
        bm = BitmapFactory.decodeFile(filePath, options);

        return bm;
    }

    public void importPhoto(Uri photoUri) {
        // With a null key the shared "temporary_photo" files are used.
        importPhoto(photoUri, null);
    }

    /**
     * The result always goes to the private file, and the public file is only read. With a key,
     * both files are named from the key's hash instead of "temporary_photo".
     */
    public void importPhoto(Uri photoUri, String photoKey) {
        if (!ValidationUtils.isNotEmpty(photoUri)) {
            return;
        }

        // Get private and public temporary photo.
        File publicPhotoFile = getInstance().getTemporaryPhoto();
        File privatePhotoFile = getInstance().getPrivateTemporaryPhoto();
        if (ValidationUtils.isNotEmpty(photoKey)) {
            publicPhotoFile = getInstance().getPhotoFile(photoKey);
            privatePhotoFile = getInstance().getPrivatePhotoFile(photoKey);
        }

        // Check if the photo Uri come from temporary photo or not.
        // Without external storage there is no public file, so the photo cannot come from it.
        boolean newPhoto = publicPhotoFile == null || !photoUri.getPath().equalsIgnoreCase(publicPhotoFile.getPath());
        if (newPhoto) {
            try {
                // Get the image and the opened file.
                ParcelFileDescriptor parcelFileDescriptor = AtopediaApplication.getInstance().getContentResolver()
                        .openFileDescriptor(photoUri, "r");

                // Transform the file descriptor to a bitmap and store him to a
                // cache file.
                Bitmap image = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor());
                // Decoded at full size with no EXIF rotation in this branch.
                getInstance().savePhotoToFile(image, privatePhotoFile);

                // Closing file.
                parcelFileDescriptor.close();
            } catch (Exception e) {
                AppUtils.logException(e);
            }
        } else {
            // The photo was written into the public file, e.g. by a camera, so its EXIF
            // orientation is honoured.
            try {
                AppUtils.logDebug("Uri : " + publicPhotoFile.getPath());
                // Get Exif orientation
                ExifInterface myExif = new ExifInterface(publicPhotoFile.getPath());
                String tagOrientation = myExif.getAttribute(ExifInterface.TAG_ORIENTATION);
                AppUtils.logDebug("Orientation : " + tagOrientation);
                // Compute the angle to rotate bitmap
                int orientation = ExifInterface.ORIENTATION_NORMAL;
                if (tagOrientation != null) {
                    orientation = Integer.parseInt(tagOrientation);
                }
                // A missing tag counts as normal and gives angle 0, as does any orientation code
                // other than the three rotations, such as the flips.
                int angle = 0;
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    angle = 90;
                }
                if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    angle = 180;
                }
                if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    angle = 270;
                }
                AppUtils.logDebug("Angle : " + angle);

                // Get the bounds of the bitmap.
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(publicPhotoFile.getPath(), bounds);

                // Get the size of screen (const attribute).
                DisplayMetrics metrics = AtopediaApplication.getInstance().getResources().getDisplayMetrics();
                // screenMinSize holds the shorter screen side and screenMaxSize the longer one.
                float screenMinSize = Math.min(metrics.widthPixels, metrics.heightPixels);
                float screenMaxSize = Math.max(metrics.widthPixels, metrics.heightPixels);

                // Compute the smaller scale between bitmap and screen
                float scale = Math.min(Math.min(bounds.outWidth, bounds.outHeight) / screenMinSize,
                        Math.max(bounds.outWidth, bounds.outHeight) / screenMaxSize);

                // Compute the best size (keep aspect ratio)
                int outWidth = (int) (bounds.outWidth / scale);
                int outHeight = (int) (bounds.outHeight / scale);

                // Get the optimum bitmap options
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                // Truncating the example scale 2.08 gives 2, so the decoded bitmap is 2000×1500.
                bmOptions.inSampleSize = (int) (scale);
                bmOptions.inPurgeable = true;
                Bitmap original = BitmapFactory.decodeFile(publicPhotoFile.getPath(), bmOptions);

                // Rotate and save the bitmap.
                Matrix matrix = new Matrix();
                // Rotates about the bitmap's centre; after decoding, bmOptions.outWidth and
                // outHeight hold the decoded size, so the whole bitmap is taken.
                matrix.setRotate(angle, (float) original.getWidth() / 2, (float) original.getHeight() / 2);
                Bitmap image = Bitmap.createBitmap(original, 0, 0, bmOptions.outWidth, bmOptions.outHeight, matrix,
                        true);
                AppUtils.logDebug("Bounds : w=" + bounds.outWidth + " h=" + bounds.outHeight);
                AppUtils.logDebug("Screen : w=" + metrics.widthPixels + " h=" + metrics.heightPixels);
                AppUtils.logDebug("Scale : w=" + outWidth + " h=" + outHeight);
                AppUtils.logDebug("bmOptions : w=" + bmOptions.outWidth + " h=" + bmOptions.outHeight);
                getInstance().savePhotoToFile(image, privatePhotoFile);

                // Closing bitmaps
                original.recycle();
                image.recycle();
            } catch (Exception e) {
                AppUtils.logException(e);
            }
        }
    }

    /**
     * PNG is lossless, so compress ignores the quality of 70. The bytes are built in memory and
     * then overwrite the file; failures, including a null bitmap, are only logged.
     */
    public void savePhotoToFile(Bitmap photo, File photoFile) {
        try {
            // Convert the bitmap to a PNG byte array.
            AppUtils.logDebug("Write photo on path : " + photoFile.toString());
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            photo.compress(Bitmap.CompressFormat.PNG, 70, stream);
            byte[] data = stream.toByteArray();

            // Closing the stream.
            stream.flush();
            stream.close();

            // Create a file stream with the right path.
            FileOutputStream fos = new FileOutputStream(photoFile);

            // Write bytes in the file stream
            fos.write(data);
            // closing file stream
            fos.flush();
            fos.close();
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * The result of delete is not checked, so the log line appears whether or not a file was
     * removed.
     */
    public void deletePhoto(String filePath) {
        if (ValidationUtils.isNotEmpty(filePath)) {
            File file = new File(filePath);
            file.delete();
            AppUtils.logDebug("Delete photo on path : " + file.toString());
        }
    }

    /**
     * Returns false when either file fails ValidationUtils.isNotEmpty; otherwise it returns
     * renameTo's result and logs the state of both files afterwards.
     */
    public boolean renameFile(File originalFile, File fileDest) {
        boolean result = false;
        if (ValidationUtils.isNotEmpty(originalFile) && ValidationUtils.isNotEmpty(fileDest)) {
            result = originalFile.renameTo(fileDest);
            AppUtils.logDebug("Renaming file from \"" + originalFile.toString() + "\" to \"" + fileDest.toString()
                    + "\" : " + result);
            AppUtils.logDebug("Original : " + originalFile.exists() + " Destination : " + fileDest.exists());
            AppUtils.logDebug("Original : file=" + originalFile.isFile() + "  directory=" + originalFile.isDirectory()
                    + " hidden=" + originalFile.isHidden());
            AppUtils.logDebug("Destination : file=" + fileDest.isFile() + "  directory=" + fileDest.isDirectory()
                    + " hidden=" + fileDest.isHidden());
        }
        return result;
    }

    public File getTemporaryPhoto() {
        return getPhotoFile("temporary_photo");
    }

    /**
     * Public photos live in a "SkinDiary" folder on external storage, which is created on demand.
     */
    public File getPhotoFile(String photoKey) {
        // Get sdcard directory
        File sdcardDir = Environment.getExternalStorageDirectory();
        File photoDir = new File(sdcardDir, "SkinDiary");
        if (!photoDir.exists()) {
            photoDir.mkdirs();
        }
        // Create file and switch private and public storage photos.
        return getOrCreateFile(photoDir, photoKey);
    }

    public File getPrivateTemporaryPhoto() {
        return getPrivatePhotoFile("temporary_photo");
    }

    public File getPrivatePhotoFile(String photoKey) {
        // Get application files directory
        File filesDir = AtopediaApplication.getInstance().getFilesDir();
        // Create file and switch private and public storage photos.
        return getOrCreateFile(filesDir, photoKey);
    }

    /**
     * The name is the MD5 of the key plus ".png", so the same key always maps to the same file. An
     * existing file is returned as is, and an empty one is created if missing. Null is returned if
     * creation throws, which importPhoto treats as having no public file.
     */
    private File getOrCreateFile(File photoDir, String photoKey) {
        String photoKeyHashed = AppUtils.md5Hash(photoKey);

        File photoFile = new File(photoDir, photoKeyHashed + ".png");
        if (!photoFile.exists()) {
            // Create temporary photo (works only if 'create' called once)
            try {
                photoFile.createNewFile();
                AppUtils.logDebug("Create once temporary photo in private cache.");
            } catch (Exception e) {
                AppUtils.logException(e);
                photoFile = null;
            }
        }
        return photoFile;
    }
    
    // Cache for contacts and persons Ids
    
    public File getContactsCacheDir() {
        // The directory is "Contacts" under the app's files directory, created on demand. It holds
        // both the contact list and the person id list.
        AppUtils.logDebug("Will create cache directory for contacts in sdcard.");
        // Get application files directory
        File filesDir = AtopediaApplication.getInstance().getFilesDir();

        File contactsDir = new File(filesDir, "Contacts");

        if (!contactsDir.exists()) {
            contactsDir.mkdirs();
            AppUtils.logDebug("Create once cache directory for contacts in sdcard.");
        }
        return contactsDir;
    }
    
    public String getContactPhotoName(long contactId){
        // The photo name is the hash of a fixed prefix plus the id, so it is the same on every
        // call for that contact.
        String hashedName = AppUtils.md5Hash("contact_number_" + contactId);
        return hashedName + ".png";
    }
    
    /**
     * The whole list is written as one serialized object and overwrites any earlier save; every
     * Contact must be Serializable.
     */
    public void saveContacts(List<Contact> contacts) {
        try {
            File saveFile = new File(getContactsCacheDir(), AppSettings.CONTACTS_DATA);

            FileOutputStream fs = new FileOutputStream(saveFile);
            ObjectOutputStream os = new ObjectOutputStream(fs);
            os.writeObject(contacts);
            os.close();
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }
    
    /**
     * A missing file, read error or non-list content yields an empty list. The elements are cast
     * unchecked and not verified to be Contact.
     */
    @SuppressWarnings("unchecked")
    public List<Contact> loadContacts() {
        List<Contact> result = new ArrayList<Contact>();
        try {
            File saveFile = new File(getContactsCacheDir(), AppSettings.CONTACTS_DATA);

            FileInputStream fs = new FileInputStream(saveFile);
            ObjectInputStream os = new ObjectInputStream(fs);
            Object obj = os.readObject();
            if (obj instanceof List<?>) {
                result = (List<Contact>) obj;
            }
            os.close();
        } catch (Exception e) {
            AppUtils.logException(e);
        }

        return result;
    }
    
    // Cache for persons
    
    public File getPersonDir(long personId) {
        // Each person has its own directory named from the hashed id and created on demand, so
        // even loading or deleting creates it first if absent.
        AppUtils.logDebug("Will create cache directory for contacts in sdcard.");
        // Get application files directory
        File filesDir = AtopediaApplication.getInstance().getFilesDir();
        
        String hashedName = AppUtils.md5Hash("person_number_" + personId);
        File personDir = new File(filesDir, hashedName);

        if (!personDir.exists()) {
            personDir.mkdirs();
            AppUtils.logDebug("Create once cache directory for contacts in sdcard.");
        }
        return personDir;
    }
    
    public String getPersonPhotoName(long personId){
        String hashedName = AppUtils.md5Hash("person_number_" + personId + "_photo");
        return hashedName + ".png";
    }
    
    public String getPersonEventPhotoName(long personId, long eventId, int index){
        // Person id, event id and index all go into the hash, so each photo of each event gets a
        // distinct name.
        String hashedName = AppUtils.md5Hash("person_number_" + personId + "_event_number_" + eventId + "_photo_" + index);
        return hashedName + ".png";
    }
    
    public void deletePersonDir(long personId) {
        File file = getPersonDir(personId);
        // A directory is deleted only once it is empty, so its data file and photos go first.
        for (File child : file.listFiles()) {
            child.delete();
        }
        file.delete();
        AppUtils.logDebug("Delete directory on path : " + file.toString());
    }
    
    public void deleteContactsDir() {
        File file = getContactsCacheDir();
        for (File child : file.listFiles()) {
            child.delete();
        }
        file.delete();
        AppUtils.logDebug("Delete directory on path : " + file.toString());
    }
    
    public void savePerson(Person person) {
        try {
            // The data file is named from a hash of the id with a ".dat" suffix inside the
            // person's directory, so deletePersonDir removes it too.
            File saveFile = new File(getPersonDir(person.getId()), AppUtils.md5Hash("person_number_" + person.getId() + "_data") + ".dat");

            FileOutputStream fs = new FileOutputStream(saveFile);
            ObjectOutputStream os = new ObjectOutputStream(fs);
            os.writeObject(person);
            os.close();
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }
    
    /**
     * Returns null when the file is missing, unreadable or holds something other than a Person.
     */
    public Person loadPerson(long personId) {
        Person result = null;
        try {
            File saveFile = new File(getPersonDir(personId), AppUtils.md5Hash("person_number_" + personId + "_data") + ".dat");

            FileInputStream fs = new FileInputStream(saveFile);
            ObjectInputStream os = new ObjectInputStream(fs);
            Object obj = os.readObject();
            if (obj instanceof Person) {
                result = ((Person) obj);
            }
            os.close();
        } catch (Exception e) {
            AppUtils.logException(e);
        }

        return result;
    }
    
    /**
     * Only the ids are stored, in the contacts directory, so deleteContactsDir also erases this
     * list.
     */
    public void savePersonIds(List<Person> persons) {
        try {
            List<Long> personIds = new ArrayList<Long>();
            for(Person person : persons){
                personIds.add(person.getId());
            }
            File saveFile = new File(getContactsCacheDir(), AppSettings.PERSONS_DATA);

            FileOutputStream fs = new FileOutputStream(saveFile);
            ObjectOutputStream os = new ObjectOutputStream(fs);
            os.writeObject(personIds);
            os.close();
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }
    
    /**
     * Returns an empty list on any failure; elements are cast unchecked to Long.
     */
    @SuppressWarnings("unchecked")
    public List<Long> loadPersonIds() {
        List<Long> result = new ArrayList<Long>();
        try {
            File saveFile = new File(getContactsCacheDir(), AppSettings.PERSONS_DATA);

            FileInputStream fs = new FileInputStream(saveFile);
            ObjectInputStream os = new ObjectInputStream(fs);
            Object obj = os.readObject();
            if (obj instanceof List<?>) {
                result = (List<Long>) obj;
            }
            os.close();
        } catch (Exception e) {
            AppUtils.logException(e);
        }

        return result;
    }
    
}
