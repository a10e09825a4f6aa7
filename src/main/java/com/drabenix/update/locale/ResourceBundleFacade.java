package com.drabenix.update.locale;

import java.io.File;
import java.io.FileReader;
import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Singleton wrapping one resource bundle. The locale is chosen once, when the class is
 * initialized, from cultureinfo.xml or the system default.
 */
public class ResourceBundleFacade
{
  /**
   *
   * This class implements a ContentHandler and it is responsible for extracting the
   * language and country information from the XML passed
   *
   */
  private class LanguageContentHandler
    implements ContentHandler
  {
    LanguageContentHandler() {}

    // Receive notification of the end of a document
    public void endDocument()		throws SAXException{};

    // Receive notification of the end of an element
    public void endElement(java.lang.String uri,
                           java.lang.String localName,
                           java.lang.String qName)
      throws SAXException{};

    // End the scope of a prefix-URI mapping
    public void endPrefixMapping(java.lang.String prefix)
      throws SAXException{};

    // Receive notification of ignorable whitespace in element content
    public void ignorableWhitespace(char[] ch,
                                    int start,
                                    int length)
      throws SAXException{};

    // Receive notification of a processing instruction
    public void processingInstruction(java.lang.String target,
                                      java.lang.String data)
      throws SAXException{};

    // Receive an object for locating the origin of SAX document events
    public void setDocumentLocator(Locator locator){};

    // Receive notification of a skipped entity
    public void skippedEntity(java.lang.String name)
      throws SAXException{};

    // Begin the scope of a prefix-URI Namespace mapping
    public void startPrefixMapping(java.lang.String prefix,
                                   java.lang.String uri)
      throws SAXException{};

    //Receive notification of character data inside an element
    public void characters(char[] ch, int start, int length)
      throws SAXException{};

    // Receive notification of the beginning of a document
    public void startDocument()
      throws SAXException{};

    // Receive notification of the beginning of an element
    public void startElement(java.lang.String uri,
                             java.lang.String localName,
                             java.lang.String qName,
                             Attributes atts)
      throws SAXException
    {
      // Only a culture-info element with at least two attributes counts. If several are present,
      // the last one wins. Without one, en/US is kept.
      if ( ("culture-info".equals(qName)) && (atts != null) &&
           (atts.getLength() >= 2) )
      {
        m_language = atts.getValue("language");
        m_country = atts.getValue("country");
      }
    }

    /** The language  */
    private String m_language = "en";
    /** The country  */
    private String m_country = "US";

  }


  /**
   *
   * Returns the value from the resources bundle for a given key.
   * @param key the key to look up
   * @return language specific value of the key
   */
  public String getValue(String key)
  {

    // A null or empty key gives "+++", and a key missing from the bundle gives "???". Callers
    // never get null or an exception for these cases.
    if ( (key == null) || (key.length() == 0) ) {

      return INVALID_GIVEN_KEY;
    }

    try {

      return getUTF8String(m_resourceBundle.getString(key));
    }
    catch(MissingResourceException e) {

      return VALUE_NOT_FOUND;
    }
  }

  /**
   *
   * Re-decodes the given string as UTF8.
   *
   * @param value the given string
   * @return UTF8 encoding of the string passed
   */
  private static String getUTF8String(String value)
  {
    //all strings in the properties file need to be encoded in UTF8, so do the
    //work for translation

    if ((value != null) && (value.length() > 0)) {

      try {

        // The string is encoded with UTF-8, the charset the bundle is read with, and those bytes
        // are decoded as UTF-8, so the text comes back unchanged whatever the platform default.
        return new String(value.getBytes("utf8"), "utf8");
      }
      catch(UnsupportedEncodingException e) {

        return value;
      }
    }
    else {

      // Null and empty values are returned as they are.
      return value;
    }
  }

  /**
   *
   * Returns the singleton instance available for this class
   *
   * @return the singleton instance
   */
  public static ResourceBundleFacade getInstance()
  {
    return INSTANCE;
  }

  /**
   * Private constructor
   */
  private ResourceBundleFacade()
  {
    // This runs during class initialization through INSTANCE, so DEFAULT_LOCALE and
    // SUPPORTED_LOCALES must stay declared above INSTANCE.
    m_resourceBundle = ResourceBundle.getBundle(RES_BASENAME, getLocale());
    
    System.out.println(getValue("welcome"));
    System.out.println(m_resourceBundle.getLocale().getDisplayLanguage());
    System.out.println(m_resourceBundle.getLocale().getDisplayCountry());
  }

  /** The contained resource bundle */
  private final ResourceBundle m_resourceBundle;

  /** The default locale */
  public static final Locale DEFAULT_LOCALE = new Locale("en", "US");

  /** The supported locale */
  public static final Locale SUPPORTED_LOCALES[] = new Locale[] {
    DEFAULT_LOCALE,
    new Locale("fr", "FR"),
    new Locale("de", "DE")
  };

  /** Singleton object */
  private static final ResourceBundleFacade INSTANCE = new ResourceBundleFacade();

  private static final String RES_BASENAME =
    "com.drabenix.update.locale.resources.tigerlogicRes";

  private static final String VALUE_NOT_FOUND = "???";
  private static final  String INVALID_GIVEN_KEY = "+++";

  /**
   *
   * Returns the locale based on the language and country and also checks the
   * system default locale  and based on the given information it returns a
   * new locale object.
   *
   * @return the appropriate locale of the system
   */
  private Locale getLocale()
  {

    Locale locale = this.getLocaleFromConfigFile();

    // Only languages listed in SUPPORTED_LOCALES are used. Any other language, such as it_IT,
    // falls back to en_US.
    for (Locale supportedLocale:SUPPORTED_LOCALES) {

      // A language match ends the search. For example, fr_CA becomes fr_FR.
      if (locale.getLanguage().equals(supportedLocale.getLanguage())) {

        if (locale.getCountry() != supportedLocale.getCountry()) {

          locale = supportedLocale;
        }

        return locale;
      }
    }

    return DEFAULT_LOCALE;

  }

  /**
   *
   * Returns the system locale based on the file specified. The format of the
   * file is:
   *
   *<?xml version="1.0" encoding="UTF-8"?>
   *<culture-info language="en" country="US"/>
   */
  private Locale getLocaleFromConfigFile()
  {

    XMLReader xmlParser = null;
    LanguageContentHandler langHandler = null;

    try {

      // If tigerlogic.home is unset, or its directory has no parent, an exception is thrown and
      // the system default locale is used.
      final File homeDir = new File(System.getProperties().
        getProperty(TIGERLOGIC_HOME_PROPERTY));

      final String installDir = homeDir.getParentFile().getPath();
      // The file is looked up beside the home directory. If tigerlogic.home is dir/home, the file
      // read is dir/cultureinfo.xml.
      final File cultureInfoFile = new File(installDir + File.separator +
                                            CONFIG_FILE);

      if (cultureInfoFile.exists()) {

        xmlParser = XMLReaderFactory.createXMLReader();
        try {
          // External entities are switched off so the parse reads only this file. A parser that
          // rejects these features still parses.
          xmlParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
          xmlParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch(SAXException e) {
          // parser does not support these features, parse anyway
        }
        langHandler = new LanguageContentHandler();
        xmlParser.setContentHandler(langHandler);
        try (FileReader reader = new FileReader(cultureInfoFile)) {
          xmlParser.parse(new InputSource(reader));
        }
        // A culture-info element missing either attribute gives null here. The Locale constructor
        // then throws, and the catch falls back to the system default.
        return new Locale(langHandler.m_language, langHandler.m_country);
      }
      else
      {

        return Locale.getDefault();
      }

    }
    catch(Exception e) {

      return Locale.getDefault();
    }

  }


  private static final String CONFIG_FILE = "cultureinfo.xml";
  private static final String TIGERLOGIC_HOME_PROPERTY = "tigerlogic.home";

}
