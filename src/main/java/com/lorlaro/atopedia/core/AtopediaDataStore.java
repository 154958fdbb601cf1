/*
 * Keeps the app's in-memory model in one lazily created instance: the read-article id lists, the
 * article lists, the contacts, and the persons with their treatments and events, plus JSON assets
 * copied into AppSettings. Construction runs loadData, which rebuilds every list from internal
 * files, the cache and assets, and then calls loadModel for the locale model file. The article
 * lists start empty and are filled only by refreshArticles and refreshExpertArticles from a server
 * JSON object. Each contact, person, treatment or event change edits the shared lists first, moves
 * any photo file into the cache, then persists through CacheManager; treatment changes also cancel
 * or schedule notifications.
 */
package com.lorlaro.atopedia.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorlaro.atopedia.AtopediaApplication;
import com.lorlaro.atopedia.R;
import com.lorlaro.atopedia.core.data.Contact;
import com.lorlaro.atopedia.core.data.Person;
import com.lorlaro.atopedia.core.data.article.Article;
import com.lorlaro.atopedia.core.data.event.Event;
import com.lorlaro.atopedia.core.data.treatment.Duration;
import com.lorlaro.atopedia.core.data.treatment.Frequency;
import com.lorlaro.atopedia.core.data.treatment.Treatment;
import com.lorlaro.atopedia.core.util.AppUtils;
import com.lorlaro.atopedia.core.util.ValidationUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AtopediaDataStore
{

  //region MEMBERS
  private static AtopediaDataStore instance;

  public Person currentPerson;

  private List<Article> atopediaArticles;
  /**
   * Ids of Atopedia articles the user opened. They are persisted as Arrays.toString text in
   * AppSettings.READ_ATOPEDIA and read back by loadData; markArticleRead keeps duplicates out.
   */
  private List<Integer> readArticleIds;

  private List<Article> expertArticles;
  /**
   * Same role as readArticleIds, for the expert list and the AppSettings.READ_EXPERT file.
   */
  private List<Integer> expertReadIds;

  private List<Contact> contacts;
  /**
   * Kept sorted by Person's natural order after every add or update. Each person record is saved
   * on its own, while the list of ids goes to a separate file.
   */
  private List<Person> persons;
  //endregion

  //region C'TOR

  private AtopediaDataStore() {
    loadData();
  }

  /**
   * Synchronized so two threads can't both build the store and run loadData twice. The first call
   * does all file and asset loading on the calling thread.
   */
  public static synchronized AtopediaDataStore getInstance() {
    if (instance == null) {
      instance = new AtopediaDataStore();
    }
    return instance;
  }

  //endregion

  //region OVERRIDES
  @Override
  public Object clone() throws CloneNotSupportedException {
    // Throwing prevents a second copy from being made outside getInstance.
    throw new CloneNotSupportedException();
  }
  //endregion

  //region PREFERENCES
  public boolean hasPreference(String key) {
    Context context = AtopediaApplication.getAppContext();
    // All the preference methods use this same private file, so they share one key space.
    SharedPreferences preference = context.getSharedPreferences("AtopediaApplication", Context.MODE_PRIVATE);
    String value = preference.getString(key, null);
    // A key stored with an empty string counts as absent, which matches savePreference, since it
    // never stores one.
    return ValidationUtils.isNotEmpty(value);
  }

  public void savePreference(String key, String value) {
    // A null or empty value removes the key instead of saving it, so getPreference later returns
    // null for that key.
    if (!ValidationUtils.isNotEmpty(value)) {
      removePreference(key);
    }
    else {
      Context context = AtopediaApplication.getAppContext();
      SharedPreferences preference = context.getSharedPreferences("AtopediaApplication", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = preference.edit();
      editor.putString(key, value);
      // commit writes synchronously and blocks until the value is on disk.
      editor.commit();
    }

  }

  public void removePreference(String key) {
    // The editor is skipped when the key is missing or holds an empty value.
    if (hasPreference(key)) {
      Context context = AtopediaApplication.getAppContext();
      SharedPreferences preference = context.getSharedPreferences("AtopediaApplication", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = preference.edit();
      editor.remove(key);
      editor.commit();
    }
  }


  public String getPreference(String key) {
    // Returns null both for a missing key and for an empty stored value.
    if (hasPreference(key)) {
      Context context = AtopediaApplication.getAppContext();
      SharedPreferences preference = context.getSharedPreferences("AtopediaApplication", Context.MODE_PRIVATE);

      return preference.getString(key, null);
    }
    else {
      return null;
    }
  }
  //endregion

  //region ATOPEDIA ARTICLES

  public List<Article> getArticles() {
    // Returns the live list, not a copy. refreshArticles empties and refills it in place, so
    // callers holding it see the new contents.
    return atopediaArticles;
  }


  //endregion

  //region EXPERT ARTICLES

  public List<Article> getExpertArticles() {
    return expertArticles;
  }

  //endregion

  //region CONTACTS

  public List<Contact> getContacts() {
    return contacts;
  }

  //endregion

  //region PERSONS

  public List<Person> getPersons() {
    return persons;
  }

  //endregion

  //region DATA

  public void loadData() {
    // Rebuilt from scratch, so calling loadData again drops the ids held in memory and reloads
    // what markArticleRead last wrote.
    readArticleIds = new ArrayList<Integer>();
    if (AppUtils.internalFileExists(AppSettings.READ_ATOPEDIA)) {
      String idsString = AppUtils.readInternalFile(AppSettings.READ_ATOPEDIA);
      if (ValidationUtils.isNotEmpty(idsString)) {
        // Expects the format written by markArticleRead through Arrays.toString. The first
        // character and the last two ("]" and the newline that readInternalFile adds after each
        // line) are stripped before splitting on ", ". A non-numeric entry
        // makes Integer.parseInt throw, which is not caught and escapes loadData and the
        // constructor.
        String[] ids = idsString.substring(1, idsString.length() - 2).split(", ");
        for (int i = 0; i < ids.length; i++) {
          readArticleIds.add(Integer.parseInt(ids[i]));
        }
      }
    }

    expertReadIds = new ArrayList<Integer>();
    if (AppUtils.internalFileExists(AppSettings.READ_EXPERT)) {
      String idsString = AppUtils.readInternalFile(AppSettings.READ_EXPERT);
      if (ValidationUtils.isNotEmpty(idsString)) {
        // Parsed the same way as the Atopedia ids above. A parse failure in either file stops the
        // rest of loadData.
        String[] ids = idsString.substring(1, idsString.length() - 2).split(", ");
        for (int i = 0; i < ids.length; i++) {
          expertReadIds.add(Integer.parseInt(ids[i]));
        }
      }
    }

    // Both lists start empty; their content arrives only when a refresh method receives server
    // JSON.
    atopediaArticles = new ArrayList<Article>();
    expertArticles = new ArrayList<Article>();

    contacts = new ArrayList<Contact>();
    List<Contact> contactsData = CacheManager.getInstance().loadContacts();
    contacts.addAll(contactsData);

    persons = new ArrayList<Person>();
    List<Long> personsIdData = new ArrayList<Long>();
    // The ids are copied into a local list so the count can be compared after some persons fail to
    // load.
    personsIdData.addAll(CacheManager.getInstance().loadPersonIds());
    for (Long personIdData : personsIdData) {
      Person personData = CacheManager.getInstance().loadPerson(personIdData);
      // A person whose record can't be loaded is dropped from the model.
      if (ValidationUtils.isNotEmpty(personData)) {
        persons.add(personData);
      }
    }
    // Rewrites the id file with only the loaded persons, so missing records aren't looked up
    // again. For example, 4 stored ids with 1 unreadable record leave 3 persons and a 3-id file.
    if (persons.size() != personsIdData.size()) {
      CacheManager.getInstance().savePersonIds(persons);
    }

    AppUtils.logDebug("Install data : " + "Number of atopedia articles = " + atopediaArticles.size() + " Read article = " + readArticleIds.size());
    AppUtils.logDebug("Install data : " + "Number of expert articles = " + expertArticles.size() + " Read article = " + expertReadIds.size());
    AppUtils.logDebug("Install data : " + "Number of contacts = " + contacts.size());
    AppUtils.logDebug("Install data : " + "Number of persons = " + persons.size());

    // Reset before parsing, so a JSONException leaves an empty array rather than the previous
    // contents.
    AppSettings.treatments = new JSONArray();
    try {
      String jsonString = AppUtils.readAssetText("json/treatments.json");
      AppSettings.treatments = new JSONArray(jsonString);
    }
    catch (JSONException jex) {
      AppUtils.logException(jex);
    }

    AppSettings.events = new JSONArray();
    try {
      String jsonString = AppUtils.readAssetText("json/events.json");
      AppSettings.events = new JSONArray(jsonString);
    }
    catch (JSONException jex) {
      AppUtils.logException(jex);
    }

    loadModel();
  }

  public void loadModel() {

    Context context = AtopediaApplication.getAppContext();
    String localeText = context.getString(R.string.app_locale);
    if (localeText.contains("_")) {
      // Only the language part is kept; a value such as fr_FR becomes fr.
      localeText = localeText.substring(0, localeText.indexOf("_"));
    }

    AppUtils.logDebug("Language change : " + localeText);

    // Reset first, so a parse failure leaves an empty translation object.
    AppSettings.translation = new JSONObject();
    try {
      String modelPath = "json/model.json";
      // Inserts the language before the extension; with fr, json/model.json becomes
      // json/model_fr.json.
      modelPath = modelPath.substring(0, modelPath.indexOf(".")) + "_" + localeText + modelPath.substring(modelPath.indexOf("."), modelPath.length());
      String jsonString = AppUtils.readAssetText(modelPath);
      AppSettings.translation = new JSONObject(jsonString);
    }
    catch (JSONException jex) {
      AppUtils.logException(jex);
    }
  }

  public void refreshArticles(JSONObject jsonObject) {
    // Cleared in place, so the references returned by getArticles stay valid.
    atopediaArticles.clear();

    // optJSONArray yields null when the key is missing or isn't an array. Entries that aren't
    // objects are skipped below.
    JSONArray jsonArticles = jsonObject.optJSONArray("articles");

    if (ValidationUtils.isNotEmpty(jsonArticles)) {
      for (int i = 0; i < jsonArticles.length(); i++) {
        JSONObject articleObject = jsonArticles.optJSONObject(i);
        if (ValidationUtils.isNotEmpty(articleObject)) {
          Article article = new Article(articleObject);
          atopediaArticles.add(article);
        }
      }
    }

    // Drops read ids whose article isn't in the new list, so later counts compare only current
    // articles. The file keeps the old ids until markArticleRead rewrites it.
    List<Integer> notFound = new ArrayList<Integer>();
    for (int articleId : readArticleIds) {
      // The match uses the placeholder from Article.getEmpty, so it depends on how Article.equals
      // compares.
      int ind = atopediaArticles.indexOf(Article.getEmpty(articleId));
      if (ind < 0) {
        notFound.add(articleId);
      }
    }
    // Removals are collected first because removing inside the for-each loop would throw
    // ConcurrentModificationException.
    readArticleIds.removeAll(notFound);

    AppUtils.logDebug("Refresh data : atopedia=" + atopediaArticles.size() + " read=" + readArticleIds.size());
  }

  public void refreshExpertArticles(JSONObject jsonObject) {
    // Same steps as refreshArticles, applied to the expert list and expertReadIds.
    expertArticles.clear();

    JSONArray jsonArticles = jsonObject.optJSONArray("articles");

    if (ValidationUtils.isNotEmpty(jsonArticles)) {
      for (int i = 0; i < jsonArticles.length(); i++) {
        JSONObject articleObject = jsonArticles.optJSONObject(i);
        if (ValidationUtils.isNotEmpty(articleObject)) {
          Article article = new Article(articleObject);
          expertArticles.add(article);
        }
      }
    }

    List<Integer> notFound = new ArrayList<Integer>();
    for (int articleId : expertReadIds) {
      int ind = expertArticles.indexOf(Article.getEmpty(articleId));
      if (ind < 0) {
        notFound.add(articleId);
      }
    }
    expertReadIds.removeAll(notFound);

    AppUtils.logDebug("Refresh data : expert=" + expertArticles.size() + " read=" + expertReadIds.size());
  }
  //endregion

  //region READ ARTICLES
  public void markArticleRead(int articleId) {
    // Marking an id that is already read does nothing and causes no write.
    if (!readArticleIds.contains(articleId)) {
      readArticleIds.add(articleId);

      // The whole list is written each time; for example, ids 3 and 7 become [3, 7], the form
      // loadData parses. The list is non-empty after the add, so toArray yields exactly its
      // elements with no trailing null.
      String idsString = Arrays.toString(readArticleIds.toArray(new Integer[1]));
      AppUtils.writeInternalFile(AppSettings.READ_ATOPEDIA, idsString);
    }
  }

  public void markExpertArticleRead(int articleId) {
    AppUtils.logDebug("Article Id : " + articleId);
    AppUtils.logDebug("ExpertRead : " + expertReadIds);
    AppUtils.logDebug("Expert : " + expertArticles);

    // Same rule as markArticleRead, for the expert list and file.
    if (!expertReadIds.contains(articleId)) {
      expertReadIds.add(articleId);

      String idsString = Arrays.toString(expertReadIds.toArray(new Integer[1]));
      AppUtils.writeInternalFile(AppSettings.READ_EXPERT, idsString);
    }
  }

  public boolean isExpertArticleRead(int articleId) {
    return expertReadIds.contains(articleId);
  }

  public int getUnreadExpertCount() {
    // Read ids can outnumber articles before a refresh prunes them, so the difference is clamped.
    // For example, 0 articles and 3 read ids give -3, reported as 0, while 10 articles and 4 read
    // ids give 6.
    int unreadCount = expertArticles.size() - expertReadIds.size();
    unreadCount = unreadCount < 0 ? 0 : unreadCount;

    unreadCount = unreadCount > expertArticles.size() ? expertArticles.size() : unreadCount;

    return unreadCount;
  }
  //endregion

  //region CONTACTS

  public boolean hasContact(long contactId) {
    boolean has = false;

    // Looks up by id through the getEmpty placeholder, so the result relies on Contact.equals.
    int ind = contacts.indexOf(Contact.getEmpty(contactId));
    if (ind >= 0) {
      has = true;
    }

    return has;
  }

  public void addContact(String name, String phone, String email, String address, String photoUrl) {
    // The photo path starts null because the file must be moved first. Its new name comes from the
    // id that the Contact constructor assigned.
    Contact contact = new Contact(name, phone, email, address, null);
    //move photo
    if (ValidationUtils.isNotEmpty(photoUrl)) {
      File localFile = new File(photoUrl);
      File contactDir = CacheManager.getInstance().getContactsCacheDir();
      String contactPhotoName = CacheManager.getInstance().getContactPhotoName(contact.getId());
      File newLocalFile = new File(contactDir, contactPhotoName);
      //local file to new file
      CacheManager.getInstance().renameFile(localFile, newLocalFile);
      contact.setUrlPhoto(newLocalFile.getPath());
    }

    contacts.add(contact);
    // The list is kept sorted, then the whole list is saved in one call.
    Collections.sort(contacts);

    CacheManager.getInstance().saveContacts(contacts);
  }

  public void removeContact(long contactId) {
    if (hasContact(contactId)) {
      int ind = contacts.indexOf(Contact.getEmpty(contactId));
      Contact contact = contacts.get(ind);
      // The photo file is deleted before the entry is dropped, while its path can still be read.
      CacheManager.getInstance().deletePhoto(contact.getUrlPhoto());

      contacts.remove(ind);

      CacheManager.getInstance().saveContacts(contacts);
    }
  }

  public void updateContact(long contactId, String name, String phone, String email, String address, String photoUrl) {
    if (!hasContact(contactId)) {
      // An unknown id is treated as a new contact, which gets a fresh id from the constructor
      // rather than contactId.
      addContact(name, phone, email, address, photoUrl);
    }
    else {
      int ind = contacts.indexOf(Contact.getEmpty(contactId));
      Contact contact = contacts.get(ind);
      //manage old photo
      if (!ValidationUtils.isNotEmpty(photoUrl)) {                            //delete unused image
        CacheManager.getInstance().deletePhoto(contact.getUrlPhoto());
      }
      else {
        if (!ValidationUtils.isNotEmpty(contact.getUrlPhoto())) {             //add new local file
          File localPhotoFile = new File(photoUrl);
          File contactDir = CacheManager.getInstance().getContactsCacheDir();
          String contactPhotoName = CacheManager.getInstance().getContactPhotoName(contact.getId());
          File newLocalPhotoFile = new File(contactDir, contactPhotoName);
          CacheManager.getInstance().renameFile(localPhotoFile, newLocalPhotoFile);
          photoUrl = newLocalPhotoFile.getPath();
        }
        else {                                                                  //update local file
          // Paths that are equal ignoring case mean the same photo was kept, so nothing moves.
          if (!photoUrl.equalsIgnoreCase(contact.getUrlPhoto())) {
            File localPhotoFile = new File(photoUrl);
            File oldLocalPhotoFile = new File(contact.getUrlPhoto());
            CacheManager.getInstance().renameFile(localPhotoFile, oldLocalPhotoFile);
            photoUrl = oldLocalPhotoFile.getPath();
          }
        }
      }
      //update name, phone...
      contact.setName(name);
      contact.setPhoneNumber(phone);
      contact.setEmail(email);
      contact.setAddress(address);
      contact.setUrlPhoto(photoUrl);


      // The same object is set back. Sorting again is needed because the new name may change its
      // position.
      contacts.set(ind, contact);
      Collections.sort(contacts);

      CacheManager.getInstance().saveContacts(contacts);
    }
  }
  //endregion

  //region PERSONS

  public boolean hasPerson(long personId) {
    boolean has = false;

    int ind = persons.indexOf(Person.getEmpty(personId));
    if (ind >= 0) {
      has = true;
    }

    return has;
  }

  public void addPerson(String name, Date birthDate, String photoUrl) {
    // Same photo handling as addContact, except each person's photo goes into that person's own
    // directory.
    Person person = new Person(name, birthDate, null);
    //move photo
    if (ValidationUtils.isNotEmpty(photoUrl)) {
      File localFile = new File(photoUrl);
      File personDir = CacheManager.getInstance().getPersonDir(person.getId());
      String personPhotoName = CacheManager.getInstance().getPersonPhotoName(person.getId());
      File newLocalFile = new File(personDir, personPhotoName);
      //local file to new file
      CacheManager.getInstance().renameFile(localFile, newLocalFile);
      person.setUrlPhoto(newLocalFile.getPath());
    }

    persons.add(person);
    Collections.sort(persons);

    // The person record and the id list are separate files; both must be written for loadData to
    // find the new person.
    CacheManager.getInstance().savePerson(person);
    //persons id file
    CacheManager.getInstance().savePersonIds(persons);
  }

  public void removePerson(long personId) {
    if (hasPerson(personId)) {
      int ind = persons.indexOf(Person.getEmpty(personId));
      Person person = persons.get(ind);

      persons.remove(ind);

      //cancel notifications
      NotificationScheduler.getInstance().cancelPersonNotifications(person);

      //delete person directory
      CacheManager.getInstance().deletePersonDir(personId);
      //persons id file
      CacheManager.getInstance().savePersonIds(persons);
    }
  }

  public void updatePerson(long personId, String name, Date birthDate, String photoUrl) {
    if (!hasPerson(personId)) {
      // An unknown id is added as a new person with a new id.
      addPerson(name, birthDate, photoUrl);
    }
    else {
      int ind = persons.indexOf(Person.getEmpty(personId));
      Person person = persons.get(ind);
      //manage old photo
      if (!ValidationUtils.isNotEmpty(photoUrl)) {                            //delete unused image
        CacheManager.getInstance().deletePhoto(person.getUrlPhoto());
      }
      else {
        if (!ValidationUtils.isNotEmpty(person.getUrlPhoto())) {             //add new local file
          File localPhotoFile = new File(photoUrl);
          File personDir = CacheManager.getInstance().getPersonDir(personId);
          String personPhotoName = CacheManager.getInstance().getPersonPhotoName(person.getId());
          File newLocalPhotoFile = new File(personDir, personPhotoName);
          CacheManager.getInstance().renameFile(localPhotoFile, newLocalPhotoFile);
          photoUrl = newLocalPhotoFile.getPath();
        }
        else {                                                                  //update local file
          if (!photoUrl.equalsIgnoreCase(person.getUrlPhoto())) {
            File localPhotoFile = new File(photoUrl);
            File oldLocalPhotoFile = new File(person.getUrlPhoto());
            CacheManager.getInstance().renameFile(localPhotoFile, oldLocalPhotoFile);
            photoUrl = oldLocalPhotoFile.getPath();
          }
        }
      }
      //update name, birth date, photo
      person.setName(name);
      person.setBirthDate(birthDate);
      person.setUrlPhoto(photoUrl);

      persons.set(ind, person);
      Collections.sort(persons);

      // Only the person record is saved; the id list needs no rewrite because the id is unchanged.
      CacheManager.getInstance().savePerson(person);
    }
  }

  //endregion

  //region TREATMENTS
  public boolean hasTreatment(long personId, long treatmentId) {
    boolean has = false;
    // Also returns false when the person itself is missing.
    int ind = persons.indexOf(Person.getEmpty(personId));
    if (ind >= 0) {
      Person person = persons.get(ind);
      int indT = person.getTreatments().indexOf(Treatment.getEmpty(treatmentId));
      if (indT >= 0) {
        has = true;
      }
    }

    return has;
  }

  public void addTreatment(long personId, String name, String description, int treatmentType, int treatmentForm, Date startDate, Duration duration, Frequency frequency, boolean hasNotification) {
    int ind = persons.indexOf(Person.getEmpty(personId));
    // Nothing happens for an unknown person, so no notification is scheduled either.
    if (ind >= 0) {
      Person person = persons.get(ind);
      Treatment treatment = new Treatment(name, description, treatmentType, treatmentForm, startDate, duration, frequency, hasNotification);
      person.getTreatments().add(treatment);
      Collections.sort(person.getTreatments());

      //notification
      NotificationScheduler.getInstance().scheduleTreatment(person, treatment);

      CacheManager.getInstance().savePerson(person);
    }
  }

  public void removeTreatment(long personId, long treatmentId) {
    if (hasTreatment(personId, treatmentId)) {
      int ind = persons.indexOf(Person.getEmpty(personId));
      if (ind >= 0) {
        Person person = persons.get(ind);
        int indT = person.getTreatments().indexOf(Treatment.getEmpty(treatmentId));
        Treatment treatment = person.getTreatments().get(indT);

        //notification
        NotificationScheduler.getInstance().cancelTreatment(person, treatment);

        person.getTreatments().remove(indT);

        CacheManager.getInstance().savePerson(person);
      }
    }
  }

  public void updateTreatment(long personId, long treatmentId, String name, String description, int treatmentType, int treatmentForm, Date startDate, Duration duration, Frequency frequency, boolean hasNotification) {
    if (!hasTreatment(personId, treatmentId)) {
      // A missing treatment is added with a new id. If the person is missing too, addTreatment
      // does nothing.
      addTreatment(personId, name, description, treatmentType, treatmentForm, startDate, duration, frequency, hasNotification);
    }
    else {
      int ind = persons.indexOf(Person.getEmpty(personId));
      if (ind >= 0) {
        Person person = persons.get(ind);
        int indT = person.getTreatments().indexOf(Treatment.getEmpty(treatmentId));
        Treatment treatment = person.getTreatments().get(indT);

        //notification
        NotificationScheduler.getInstance().cancelTreatment(person, treatment);

        //update values
        treatment.setName(name);
        treatment.setComment(description);
        treatment.setTreatmentType(treatmentType);
        treatment.setTreatmentForm(treatmentForm);

        treatment.setStartDate(startDate);
        treatment.setDuration(duration);
        treatment.setFrequency(frequency);
        treatment.setReminder(hasNotification);

        person.getTreatments().set(indT, treatment);
        Collections.sort(person.getTreatments());

        //notification
        NotificationScheduler.getInstance().scheduleTreatment(person, treatment);

        CacheManager.getInstance().savePerson(person);
      }
    }
  }
  //endregion

  //region TIMELINES
  public boolean hasEvent(long personId, long eventId) {
    boolean has = false;
    int ind = persons.indexOf(Person.getEmpty(personId));
    if (ind >= 0) {
      Person person = persons.get(ind);
      int indE = person.getEvents().indexOf(Event.getEmpty(eventId));
      if (indE >= 0) {
        has = true;
      }
    }

    return has;
  }

  public void addEvent(long personId, String type, String description, Date startDate, List<String> keys, Map<String, Object> datas, List<String> photos) {
    int ind = persons.indexOf(Person.getEmpty(personId));
    if (ind >= 0) {
      Person person = persons.get(ind);

      // Photo paths start null. Each non-empty entry of photos is moved into the person's
      // directory under a name built from the person id, the event id and the index. photos must
      // not be null, because its size is read.
      Event event = new Event(type, description, startDate, keys, datas, null, null, null);

      for (int i = 0; i < photos.size(); i++) {
        String photoUrl = photos.get(i);

        if (ValidationUtils.isNotEmpty(photoUrl)) {
          File localFile = new File(photoUrl);
          File personDir = CacheManager.getInstance().getPersonDir(person.getId());
          String personEventPhotoName = CacheManager.getInstance().getPersonEventPhotoName(person.getId(), event.getId(), i);
          File newLocalFile = new File(personDir, personEventPhotoName);
          //local file to new file
          CacheManager.getInstance().renameFile(localFile, newLocalFile);
          // Index 0 fills photo 1 and index 1 fills photo 2; every later index writes photo 3, so
          // only three slots exist.
          if (i == 0) {
            event.setUrlPhoto1(newLocalFile.getPath());
          }
          else if (i == 1) {
            event.setUrlPhoto2(newLocalFile.getPath());
          }
          else {
            event.setUrlPhoto3(newLocalFile.getPath());
          }
        }
      }

      person.getEvents().add(event);
      Collections.sort(person.getEvents());

      CacheManager.getInstance().savePerson(person);
    }
  }

  public void removeEvent(long personId, long eventId) {
    if (hasEvent(personId, eventId)) {
      int ind = persons.indexOf(Person.getEmpty(personId));
      if (ind >= 0) {
        Person person = persons.get(ind);
        int indE = person.getEvents().indexOf(Event.getEmpty(eventId));

        // Only the list entry is removed before the person is saved.
        person.getEvents().remove(indE);

        CacheManager.getInstance().savePerson(person);
      }
    }
  }

  public void updateEvent(long personId, long eventId, String type, String description, Date date, List<String> keys, Map<String, Object> datas, List<String> photos) {
    if (!hasEvent(personId, eventId)) {
      addEvent(personId, type, description, date, keys, datas, photos);
    }
    else {
      int ind = persons.indexOf(Person.getEmpty(personId));
      if (ind >= 0) {
        Person person = persons.get(ind);
        int indE = person.getEvents().indexOf(Event.getEmpty(eventId));

        if (indE >= 0) {
          Event event = person.getEvents().get(indE);

          for (int i = 0; i < photos.size(); i++) {
            // Slots are chosen the same way as in addEvent; slots past photos.size() keep their
            // current path.
            String oldPhotoUrl = i == 0 ? event.getUrlPhoto1() : i == 1 ? event.getUrlPhoto2() : event.getUrlPhoto3();
            String photoUrl = photos.get(i);

            //manage old photo
            if (!ValidationUtils.isNotEmpty(photoUrl)) {                            //delete unused image
              CacheManager.getInstance().deletePhoto(oldPhotoUrl);
            }
            else {
              if (!ValidationUtils.isNotEmpty(oldPhotoUrl)) {                       //add new local file
                File localPhotoFile = new File(photoUrl);
                File personDir = CacheManager.getInstance().getPersonDir(personId);
                String personEventPhotoName = CacheManager.getInstance().getPersonEventPhotoName(personId, event.getId(), i);
                File newLocalPhotoFile = new File(personDir, personEventPhotoName);
                CacheManager.getInstance().renameFile(localPhotoFile, newLocalPhotoFile);
                photoUrl = newLocalPhotoFile.getPath();
              }
              else {                                                                  //update local file
                if (!photoUrl.equalsIgnoreCase(oldPhotoUrl)) {
                  File localPhotoFile = new File(photoUrl);
                  File oldLocalPhotoFile = new File(oldPhotoUrl);
                  CacheManager.getInstance().renameFile(localPhotoFile, oldLocalPhotoFile);
                  photoUrl = oldLocalPhotoFile.getPath();
                }
              }
            }

            //update url
            if (i == 0) {
              event.setUrlPhoto1(photoUrl);
            }
            else if (i == 1) {
              event.setUrlPhoto2(photoUrl);
            }
            else {
              event.setUrlPhoto3(photoUrl);
            }
          }

          event.setType(type);
          event.setComment(description);
          event.setStartDate(date);
          event.setKeys(keys);
          event.setData(datas);

          // Resorted because the changed fields may move the event.
          person.getEvents().set(indE, event);
          Collections.sort(person.getEvents());

          CacheManager.getInstance().savePerson(person);
        }
      }
    }
  }
  //endregion
}
