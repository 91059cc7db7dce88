/*
 * Imports an icon pack from an APK archive and turns it into per-app icon associations.
 * IconPackLoaderThread lists the archive's entries, asks findImporter which importer from the
 * bundled XML definition has all its expected paths present, and extracts the matching entries
 * into a storage folder through findTargetFile and resolveDestinationFile.
 * IconPackAssociationThread then parses the extracted files with each destination's parser
 * definition into IconPackImporterXML_Trees, keeps only records for installed activities, points
 * each one at an icon file and saves the result. Both threads check and set the shared static
 * threadState under the class lock before working, and report progress either to a notification
 * or, through the static mHandler, to this activity, which renders the state and the icon list.
 */
package com.dravonex.spencommand;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.googlecode.tesseract.android.ResBaseAPI;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Import work lives in static members and the two nested thread classes, which reach an activity
 * instance only through mHandler; the instance itself shows the import state, the loaded pack's
 * details and the icon list, and starts imports from the user's choices.
 */
public class IconPackImporterActivity extends Activity {
	
	/**
	 * Assigned in onAttachedToWindow and set back to null in onDetachedFromWindow. It is volatile
	 * so worker threads read the current value, and sendHandlerMessage drops any message while it
	 * is null, so updates sent while no activity is attached are lost rather than queued.
	 */
	private static volatile Handler mHandler;
	
	/**
	 * Holds one of the ImporterState values. Each thread's run method reads and writes it inside
	 * synchronized (IconPackImporterActivity.class) and gives up unless it is idle or finished, so
	 * a loader and an association run cannot overlap; each sets it back to finished when done.
	 */
	private static volatile int threadState = ImporterState.STATE_IDLE;
	
	private final int initialFlag;
	
	/**
	 * Shared by successive updateImportNotification calls: created on the first progress update
	 * that needs a notification, reused afterwards to change progress and icon, and reset to null
	 * when a finished state cancels the notification so the next import starts with a fresh
	 * builder.
	 */
	private static NotificationCompat.Builder notificationBuilder;
	
	/**
	 * Phase carried by each progress item; updateImportNotification picks the notification icon
	 * and progress style from it, and showImportState picks which panels of the layout are
	 * visible.
	 */
	private static enum ImportState {
		STATE_UNKNOWN, STATE_INIT, STATE_PROGRESS, STATE_FINISHED, STATE_ERROR
	}
	
    /**
     * Integer values stored in the volatile threadState field; the private constructor keeps the
     * holder from being instantiated.
     */
    private final static class ImporterState {
        private ImporterState() {
        	
        }
        public final static int STATE_IDLE = 1;
        public final static int STATE_FINISHED = 2;
        public final static int STATE_LOADING = 3;
        public final static int STATE_ASSOCIATING = 4;
        private final static int[] ALL_STATES = {STATE_IDLE, STATE_FINISHED, STATE_LOADING, STATE_ASSOCIATING};
    }
	
    /**
     * Progress report built by the worker threads. It is Parcelable so updateImportNotification
     * can put it in a Bundle for the activity's handler when no notification is wanted; message is
     * the visible text, and progress and max feed the progress bar.
     */
    private static class UnpackAPKUpdateIDEItem implements android.os.Parcelable
    {
    	public final static Parcelable.Creator<UnpackAPKUpdateIDEItem> CREATOR = new Parcelable.Creator<UnpackAPKUpdateIDEItem>() {
    		
    		@Override
    		public UnpackAPKUpdateIDEItem createFromParcel(Parcel in) {
    			return new UnpackAPKUpdateIDEItem(in);
    		}
    		
    		@Override
    		public UnpackAPKUpdateIDEItem[] newArray(int size) {
    			return new UnpackAPKUpdateIDEItem[size];
    		}
    	};
    	
    	private final String message;
    	private final int progress;
    	private final int max;
    	private final ImportState state;
    	
    	UnpackAPKUpdateIDEItem(String message, int progress, int max, ImportState state)
    	{
    		this.message = message;
    		this.progress = progress;
    		this.max = max;
    		this.state = state;
    	}
    	
    	/**
    	 * Reads the fields in exactly the order writeToParcel writes them; changing the order on
    	 * one side without the other corrupts every item sent through the handler.
    	 */
    	UnpackAPKUpdateIDEItem(Parcel in)
    	{
    		this.message = in.readString();
    		this.progress = in.readInt();
    		this.max = in.readInt();
    		// The enum travels by Java serialization, which every enum supports, so no extra code
    		// is needed when constants are added.
    		this.state = (ImportState)in.readSerializable();
    	}
    	
		@Override
		public int describeContents() {
			return 0;
		}
		
		@Override
		public void writeToParcel(Parcel out, int flags)
		{
			out.writeString(this.message);
			out.writeInt(this.progress);
			out.writeInt(this.max);
			out.writeSerializable(this.state);
		}
    }

	
	/**
	 * Static readers that turn the importer definition XML into parser definitions (which elements
	 * and attributes to read from an extracted file) and importers (which archive paths to copy to
	 * which destinations). Every reader walks the same XmlResourceParser forward and returns when
	 * it reaches the end tag of the element it was called on.
	 */
	public final static class IconPackImporterXMLReader
	{
	    /**
	     * A named parser definition: destinations refer to it by mName through findParser, and
	     * items lists the element paths to read from a file, each with the meaning of the value it
	     * yields.
	     */
	    private static class IconPackImporterXML_Parser implements Parcelable
	    {
			private final String mName;
	    	final ArrayList<IconPackImporterXML_ParserItem> items;
	    	
	    	IconPackImporterXML_Parser(String name, ArrayList<IconPackImporterXML_ParserItem> items)
	    	{
	    		this.mName = name;
	    		this.items = items;
	    	}
	    	
	    	IconPackImporterXML_Parser(Parcel in)
	    	{
	    		this.mName = in.readString();
	    		this.items = in.createTypedArrayList(IconPackImporterXML_ParserItem.CREATOR);
	    	}
	    	
			@Override
			public int describeContents() {
				return 0;
			}
			
			@Override
			public void writeToParcel(Parcel out, int flags)
			{
				out.writeString(this.mName);
				out.writeTypedList(this.items);
			}
			
			public final static Parcelable.Creator<IconPackImporterXML_Parser> CREATOR = new Parcelable.Creator<IconPackImporterXML_Parser>() {
				
				@Override
				public IconPackImporterXML_Parser createFromParcel(Parcel in) {
					return new IconPackImporterXML_Parser(in);
				}
				
				@Override
				public IconPackImporterXML_Parser[] newArray(int size) {
					return new IconPackImporterXML_Parser[size];
				}
			};
	    }
	    
	    /**
	     * Result of parseIconPackDocument. Both lists stay null unless an importer list was read,
	     * so callers must not assume either is present.
	     */
	    static class IconPackImporterXML_Document implements Parcelable
	    {
	    	ArrayList<IconPackImporterXML_Importer> importers = null;
	    	ArrayList<IconPackImporterXML_Parser> parsers = null;
	    	
	    	IconPackImporterXML_Document()
	    	{
	    		
	    	}
	    	
	    	IconPackImporterXML_Document(Parcel in)
	    	{
	    		this.importers = in.createTypedArrayList(IconPackImporterXML_Importer.CREATOR);
	    		this.parsers = in.createTypedArrayList(IconPackImporterXML_Parser.CREATOR);
	    	}
	    	
			@Override
			public int describeContents() {
				return 0;
			}
			
			@Override
			public void writeToParcel(Parcel out, int flags)
			{
				out.writeTypedList(this.importers);
				out.writeTypedList(this.parsers);
			}
			
			public final static Parcelable.Creator<IconPackImporterXML_Document> CREATOR = new Parcelable.Creator<IconPackImporterXML_Document>() {
				@Override
				public IconPackImporterXML_Document createFromParcel(Parcel in) {
					return new IconPackImporterXML_Document(in);
				}
				
				@Override
				public IconPackImporterXML_Document[] newArray(int size) {
					return new IconPackImporterXML_Document[size];
				}
			};
	    }
	    
	    /**
	     * One leaf of a parser definition. path is the text content of the definition element: a
	     * slash-separated element path that may end with a separator and a suffix naming the
	     * attribute to read. attributeNames is the pipe-split attribute list used for icon
	     * association records.
	     */
	    private static class IconPackImporterXML_ParserItem implements Parcelable
	    {
	    	private final InfoType infoType;
	    	private final String path;
	    	private final String[] attributeNames;
	    	
	    	IconPackImporterXML_ParserItem(InfoType infoType, String path, String[] attributeNames)
	    	{
	    		this.infoType = infoType;
	    		this.path = path;
	    		this.attributeNames = attributeNames;
	    	}
	    	
	    	IconPackImporterXML_ParserItem(Parcel in)
	    	{
	    		this.infoType = (InfoType)in.readSerializable();
	    		this.path = in.readString();
	    		this.attributeNames = in.createStringArray();
	    	}

			@Override
			public int describeContents() {
				return 0;
			}
			
			@Override
			public void writeToParcel(Parcel out, int flags)
			{
				out.writeSerializable(this.infoType);
				out.writeString(this.path);
				out.writeStringArray(this.attributeNames);
			}
			
			public final static Parcelable.Creator<IconPackImporterXML_ParserItem> CREATOR = new Parcelable.Creator<IconPackImporterXML_ParserItem>() {
				@Override
				public IconPackImporterXML_ParserItem createFromParcel(Parcel in) {
					return new IconPackImporterXML_ParserItem(in);
				}
				
				@Override
				public IconPackImporterXML_ParserItem[] newArray(int size) {
					return new IconPackImporterXML_ParserItem[size];
				}
			};
			
	    	/**
	    	 * Returns the text after the first occurrence of the separator held in comparison, or
	    	 * null when the separator is absent or nothing follows it, because split drops
	    	 * trailing empty pieces and leaves only one. String.split treats the separator as a
	    	 * regular expression, so it must stay regex-safe.
	    	 */
	    	private String getSuffix()
	    	{
				final String comparison = ResBaseAPI.V("WUCY.Aw");
				if (this.path.contains(comparison))
	    		{
	    			final String[] split = this.path.split(comparison);
					if (split == null) {
						return null;
					}
					
					if (split.length < 2) {
						return null;
					}
					
					return split[1];
	    		}
				
				return null;
	    	}
	    }
	    
	    /**
	     * One copy rule of an importer. mValue is an archive path, a trailing '*' making it a
	     * prefix; mDestination is the target path under the storage folder; extensions, when
	     * present, limits which file extensions are copied; parser names how the copied file is
	     * read; slot puts alternatives in a group where one match is enough.
	     */
	    private static class IconPackImporterXML_ValueAndDestination implements Parcelable
		{
			private final String mValue;
			private final String mDestination;
			private final String[] extensions;
			private IconPackImporterXML_Parser parser;
			private final String slot;

			IconPackImporterXML_ValueAndDestination(String value, String destination, String[] extensions, IconPackImporterXML_Parser parser, String slot)
			{
				this.mValue = value;
				this.mDestination = destination;
				this.extensions = extensions;
				this.parser = parser;
				this.slot = slot;
			}
			
			IconPackImporterXML_ValueAndDestination(Parcel in)
			{
				this.mValue = in.readString();
				this.mDestination = in.readString();
				this.extensions = in.createStringArray();
				// A nested Parcelable needs a class loader that can find its class, hence the
				// loader of IconPackImporterXML_Parser rather than the default.
				this.parser = in.readParcelable(IconPackImporterXML_Parser.class.getClassLoader());
				this.slot = in.readString();
			}

			@Override
			public int describeContents() {
				return 0;
			}
			
			@Override
			public void writeToParcel(Parcel out, int flags)
			{
				out.writeString(this.mValue);
				out.writeString(this.mDestination);
				out.writeStringArray(this.extensions);
				out.writeParcelable(this.parser, 0);
				out.writeString(this.slot);
			}
			
			public final static Parcelable.Creator<IconPackImporterXML_ValueAndDestination> CREATOR = new Parcelable.Creator<IconPackImporterXML_ValueAndDestination>() {
				@Override
				public IconPackImporterXML_ValueAndDestination createFromParcel(Parcel in) {
					return new IconPackImporterXML_ValueAndDestination(in);
				}
				
				@Override
				public IconPackImporterXML_ValueAndDestination[] newArray(int size) {
					return new IconPackImporterXML_ValueAndDestination[size];
				}
			};
		}
	    
	    /**
	     * Chosen by parseImporter from the kind attribute of a source element; unknown or
	     * unmatched values become GENDER_UNKNOWN but are still stored.
	     */
	    private static enum SourceKind {
	    	GENDER_UNKNOWN, GENDER_RESOURCES, GENDER_CFG;
	    }
	    
	    /**
	     * Set by parseFolder from whichever folder or file tag appears first inside a source
	     * element.
	     */
	    private static enum FolderType {
	    	TYPE_UNKNOWN, TYPE_FOLDER, TYPE_FILE;
	    }
	    
	    /**
	     * One source element of an importer: its kind, its folder type and the destinations read
	     * from its folder and file children. destinations stays null until addDestination is first
	     * called, so readers must go through hasDestinations.
	     */
	    private static class IconPackImporterXML_ImporterFolder implements Parcelable
		{
	    	private final SourceKind sourceKind;
			private final FolderType folderType;
			private ArrayList<IconPackImporterXML_ValueAndDestination> destinations;
			
			IconPackImporterXML_ImporterFolder(SourceKind kind, FolderType folderType)
			{
				this.sourceKind = kind;
				this.folderType = folderType;
				this.destinations = null;
			}
			
			IconPackImporterXML_ImporterFolder(Parcel in)
			{
				this.sourceKind = (SourceKind)in.readSerializable();
				this.folderType = (FolderType)in.readSerializable();
				this.destinations = in.createTypedArrayList(IconPackImporterXML_ValueAndDestination.CREATOR);
			}
			
			/**
			 * Creates the list lazily on the first call, so a folder with no destinations keeps a
			 * null list, which writeTypedList and createTypedArrayList carry through a Parcel.
			 */
			public final void addDestination(IconPackImporterXML_ValueAndDestination iconPackImporterXML_ValueAndDestination)
			{
				if (this.destinations == null) {
					this.destinations = new ArrayList<IconPackImporterXML_ValueAndDestination>();
				}
				
				this.destinations.add(iconPackImporterXML_ValueAndDestination);
			}
			
			@Override
			public int describeContents() {
				return 0;
			}
			
			/**
			 * Guards every loop over destinations, since the list is null until the first
			 * destination is added.
			 */
			final boolean hasDestinations()
			{
				return this.destinations != null && this.destinations.size() > 0;
			}
			
			@Override
			public void writeToParcel(Parcel out, int flags)
			{
				out.writeSerializable(this.sourceKind);
				out.writeSerializable(this.folderType);
				out.writeTypedList(this.destinations);
			}
			
			public final static Parcelable.Creator<IconPackImporterXML_ImporterFolder> CREATOR = new Parcelable.Creator<IconPackImporterXML_ImporterFolder>() {
				@Override
				public IconPackImporterXML_ImporterFolder createFromParcel(Parcel in) {
					return new IconPackImporterXML_ImporterFolder(in);
				}
				
				@Override
				public IconPackImporterXML_ImporterFolder[] newArray(int size) {
					return new IconPackImporterXML_ImporterFolder[size];
				}
			};
	    }
	    
		/**
		 * A named importer; findImporter chooses it only when all of its folders' destinations can
		 * be found in the archive or in storage.
		 */
		static class IconPackImporterXML_Importer implements Parcelable
		{
			private final String mName;
			private final ArrayList<IconPackImporterXML_ImporterFolder> folders;
			
			IconPackImporterXML_Importer(String name, ArrayList<IconPackImporterXML_ImporterFolder> folders)
			{
				this.mName = name;
				this.folders = folders;
			}
			
			IconPackImporterXML_Importer(Parcel in)
			{
				this.mName = in.readString();
				this.folders = in.createTypedArrayList(IconPackImporterXML_ImporterFolder.CREATOR);
			}

			@Override
			public int describeContents() {
				return 0;
			}
			
			@Override
			public void writeToParcel(Parcel out, int flags)
			{
				out.writeString(this.mName);
				out.writeTypedList(this.folders);
			}
			
			/**
			 * Checked by findImporter and findTargetFile before iterating folders; an importer
			 * without folders is never chosen.
			 */
			final boolean hasFolders()
			{
				return this.folders != null && this.folders.size() > 0;
			}
			
			public final static Parcelable.Creator<IconPackImporterXML_Importer> CREATOR = new Parcelable.Creator<IconPackImporterXML_Importer>() {
				@Override
				public IconPackImporterXML_Importer createFromParcel(Parcel in) {
					return new IconPackImporterXML_Importer(in);
				}
				
				@Override
				public IconPackImporterXML_Importer[] newArray(int size) {
					return new IconPackImporterXML_Importer[size];
				}
			};
		}
		
		/**
		 * Meaning of a parser item or of a parsed tree. INFO_ICONASSOCIATION trees hold repeating
		 * attribute records instead of one value, INFO_ICONSCOUNT is added only by the association
		 * thread, and INFO_UNKNOWN also marks trees whose value could not be read.
		 */
		enum InfoType
		{
			INFO_UNKNOWN,
			INFO_THEMENAME,
			INFO_THEMEPREVIEW,
			INFO_VERSIONCODE,
			INFO_VERSIONNAME,
			INFO_PACKAGENAME,
			INFO_ICONASSOCIATION,
			INFO_ICONSCOUNT,
		}
		
		/**
		 * Must be called with the parser on a parser's start tag; it consumes events up to that
		 * element's end tag. Each start tag refreshes lastAttributesNames from its attribute, each
		 * TEXT event updates lastText, and each end tag other than the parser's own adds an item
		 * with the newest text and attribute names. lastText is not cleared between elements, so
		 * an end tag with no text of its own gets the most recent text seen.
		 */
		private static IconPackImporterXML_Parser parseParser(XmlResourceParser parser, String parserName) throws IOException, XmlPullParserException
		{
			final String name = parser.getAttributeValue(null, ResBaseAPI.V("hY1z;S56:mF")); 
			
			// Steps past the parser's own start tag so that its attributes are not taken as the
			// first child's attribute names.
			parser.next();
			int eventType = parser.getEventType();
			final String sourceNameTag = ResBaseAPI.V("FYZj2h4Y*OZ#");
			final String sourcePreviewTag = ResBaseAPI.V("5Gcf#.##rvM7");
			final String sourcePackageTag = ResBaseAPI.V("qr0U:f;?w__M");
			final String sourceVersionNameTag = ResBaseAPI.V("HGUCDAmbu6.z");
			final String sourceIconsListTag = ResBaseAPI.V("z;HKNxeyMo:t");
			final String sourceVersionCodeTag = ResBaseAPI.V("VY053;b5an;e");
			
			ArrayList<IconPackImporterXML_ParserItem> items = new ArrayList<IconPackImporterXMLReader.IconPackImporterXML_ParserItem>();
			String lastText = null;
			String[] lastAttributesNames = null;
			
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				if (eventType == XmlPullParser.START_TAG)
				{
					final String tempStr = parser.getAttributeValue(null, ResBaseAPI.V("u6ZFpmfGg"));
					
					if (tempStr != null && !tempStr.isEmpty()) {
						// The pipe is escaped because split takes a regular expression; an
						// attribute of x|y|z gives three names.
						lastAttributesNames = tempStr.split("\\|");
					} else {
						lastAttributesNames = null;
					}
				} else if (eventType == XmlPullParser.END_TAG)
				{
					// The parser's own end tag is compared case-sensitively against the name the
					// caller read from the start tag, while child tags below are matched ignoring
					// case.
					if (parser.getName().equals(parserName))
					{
						break;
					} else
					{
						// Tags that match none of the known names still produce an item, typed
						// INFO_UNKNOWN.
						InfoType infoType = InfoType.INFO_UNKNOWN;
						
						if (parser.getName().equalsIgnoreCase(sourceNameTag)) {
							infoType = InfoType.INFO_THEMENAME;
						} else if (parser.getName().equalsIgnoreCase(sourcePreviewTag)) {
							infoType = InfoType.INFO_THEMEPREVIEW;
						} else if (parser.getName().equalsIgnoreCase(sourceVersionCodeTag)) {
							infoType = InfoType.INFO_VERSIONCODE;
						} else if (parser.getName().equalsIgnoreCase(sourceVersionNameTag)) {
							infoType = InfoType.INFO_VERSIONNAME;
						} else if (parser.getName().equalsIgnoreCase(sourcePackageTag)) {
							infoType = InfoType.INFO_PACKAGENAME;
						} else if (parser.getName().equalsIgnoreCase(sourceIconsListTag)) {
							infoType = InfoType.INFO_ICONASSOCIATION;
						}
						
						items.add(new IconPackImporterXML_ParserItem(infoType, lastText, lastAttributesNames));
					}
				} else if (eventType == XmlPullParser.TEXT) {
					lastText = parser.getText();
				}
				
				eventType = parser.next();
			}
			
			return new IconPackImporterXML_Parser(name, items);
		}
		
		/**
		 * Must be called on the list's start tag. For each child tag matching sourceTag it
		 * delegates to parseParser, which leaves the parser on that child's end tag, so the
		 * following next() continues with the child's siblings; it stops at the list's own end
		 * tag.
		 */
		static ArrayList<IconPackImporterXML_Parser> parseParserList(XmlResourceParser parser, String parserListName) throws IOException, XmlPullParserException
		{
			parser.next();
			int eventType = parser.getEventType();
			final String sourceTag = ResBaseAPI.V("wq=v__;2UGWpu");
			ArrayList<IconPackImporterXML_Parser> parsers = new ArrayList<IconPackImporterXMLReader.IconPackImporterXML_Parser>();
			
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				if (eventType == XmlPullParser.START_TAG)
				{
					if (parser.getName().equalsIgnoreCase(sourceTag)) {
						parsers.add(parseParser(parser, parser.getName()));
					}
				} else if (eventType == XmlPullParser.END_TAG)
				{
					if (parser.getName().equals(parserListName))
					{
						break;
					}
				}
				
				eventType = parser.next();
			}
			
			return parsers;
		}
		
		/**
		 * Linear search by exact, case-sensitive name that returns the first match. A null or
		 * empty name, a null or empty list, or no match gives null, and a destination with a null
		 * parser is skipped when the association thread builds trees.
		 */
		private static IconPackImporterXML_Parser findParser(ArrayList<IconPackImporterXML_Parser> parsers, String name)
		{
			if (name == null || name.isEmpty() || parsers == null) {
				return null;
			}
			
			if (parsers.size() <= 0) {
				return null;
			}
			
			for (IconPackImporterXML_Parser parser : parsers)
			{
				if (parser.mName.equals(name)) {
					return parser;
				}
			}
			
			return null;
		}
		
		/**
		 * Must be called on an importer's start tag and consumes events up to its end tag. Every
		 * child matching sourceTag that carries a non-empty kind attribute becomes one folder
		 * through parseFolder; children without the attribute are skipped, and their nested tags
		 * are then walked by this same loop.
		 */
		static IconPackImporterXML_Importer parseImporter(XmlResourceParser iconPackImporter, String importerName, ArrayList<IconPackImporterXML_Parser> parsers) throws IOException, XmlPullParserException
		{
			final String name = iconPackImporter.getAttributeValue(null, ResBaseAPI.V("%P-S1WpE%:G")); 
			
			iconPackImporter.next();
			int eventType = iconPackImporter.getEventType();
			final String sourceTag = ResBaseAPI.V("f?d#)6lMd#c");
			ArrayList<IconPackImporterXML_ImporterFolder> folders = new ArrayList<IconPackImporterXMLReader.IconPackImporterXML_ImporterFolder>();
			
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				if (eventType == XmlPullParser.START_TAG)
				{
					if (iconPackImporter.getName().equalsIgnoreCase(sourceTag))
					{
						// The tag name exactly as written is passed on, because parseFolder finds
						// the source's end tag by case-sensitive comparison.
						final String sourceName = iconPackImporter.getName();
						
						final String gender = iconPackImporter.getAttributeValue(null, ResBaseAPI.V("jZK5)BjN")); 
						
						// A missing or empty kind attribute skips the source; any other unmatched
						// value still adds a folder, typed GENDER_UNKNOWN.
						if (gender != null && !gender.isEmpty())
						{
							SourceKind sourceKind = SourceKind.GENDER_UNKNOWN;
							
							if (gender.equalsIgnoreCase(ResBaseAPI.V("p#fV3JTJ"))) {  
								sourceKind = SourceKind.GENDER_RESOURCES;
							} else if (gender.equalsIgnoreCase(ResBaseAPI.V("kJ6wkgF."))) {  
								sourceKind = SourceKind.GENDER_CFG;
							}
							
							folders.add(parseFolder(iconPackImporter, sourceName, sourceKind, parsers));
						}
					}
				} else if (eventType == XmlPullParser.END_TAG)
				{
					if (iconPackImporter.getName().equals(importerName))
					{
						break;
					}
				}
				
				eventType = iconPackImporter.next();
			}
			
			return new IconPackImporterXML_Importer(name, folders);
		}
		
		/**
		 * Consumes events up to the source's end tag. The first folder or file child creates the
		 * folder and fixes its folderType; every folder or file child, the first included, adds
		 * one destination read from its own attributes. A source with no such children returns
		 * null.
		 */
		private static IconPackImporterXML_ImporterFolder parseFolder(XmlResourceParser iconPackImporterFolder, String sourceFolderName, SourceKind sourceKind, ArrayList<IconPackImporterXML_Parser> parsers) throws IOException, XmlPullParserException
		{
			IconPackImporterXML_ImporterFolder importerFolder = null;
			
			iconPackImporterFolder.next();
			int eventType = iconPackImporterFolder.getEventType();
			final String folderTag = ResBaseAPI.V(",W;8?E1(nq");
			final String fileTag = ResBaseAPI.V("vfC_c2K7kN");
			
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				if (eventType == XmlPullParser.START_TAG)
				{
					if (iconPackImporterFolder.getName().equalsIgnoreCase(folderTag))
					{
						if (importerFolder == null) {
							importerFolder = new IconPackImporterXML_ImporterFolder(sourceKind, FolderType.TYPE_FOLDER);
						}
					} else if (iconPackImporterFolder.getName().equalsIgnoreCase(fileTag))
					{
						if (importerFolder == null) {
							importerFolder = new IconPackImporterXML_ImporterFolder(sourceKind, FolderType.TYPE_FILE);
						}
					} else
					{
						// Advances here and restarts the loop so other tags never reach the
						// destination code below, which needs importerFolder to exist.
						eventType = iconPackImporterFolder.next();
						continue;
					}
						
					IconPackImporterXML_ValueAndDestination iconPackImporterXML_ValueAndDestinations = parseValueAndDestination(iconPackImporterFolder, parsers);
					importerFolder.addDestination(iconPackImporterXML_ValueAndDestinations);
						
				} else if (eventType == XmlPullParser.END_TAG)
				{
					if (iconPackImporterFolder.getName().equals(sourceFolderName))
					{
						break;
					}
				}
				
				eventType = iconPackImporterFolder.next();
			}
			
			return importerFolder;
		}
		
		/**
		 * Reads only attributes of the current tag and does not move the parser. Missing
		 * attributes leave null fields; without an extensions attribute extensions stays null,
		 * which resolveDestinationFile takes as allowing any extension; a parser name that
		 * findParser cannot match leaves parser null.
		 */
		private static IconPackImporterXML_ValueAndDestination parseValueAndDestination(XmlResourceParser iconPackImporterValues, ArrayList<IconPackImporterXML_Parser> parsers)
		{
			final String tempStr = iconPackImporterValues.getAttributeValue(null, ResBaseAPI.V("qMtADa(.."));  
			
			final String parserStr = iconPackImporterValues.getAttributeValue(null, ResBaseAPI.V("P;Yas:o=L"));  
			final String slotStr = iconPackImporterValues.getAttributeValue(null, ResBaseAPI.V("bX*8Kf"));
			String[] extensionsArr = null;
			
			if (tempStr != null && tempStr.length() > 0) {
				extensionsArr = tempStr.split("\\|");
			}
			
			IconPackImporterXML_Parser parser = findParser(parsers, parserStr);
			
			return new IconPackImporterXML_ValueAndDestination(iconPackImporterValues.getAttributeValue(null, ResBaseAPI.V("8nLFmO!3m")), iconPackImporterValues.getAttributeValue(null, ResBaseAPI.V("VVY,VFVRy,0")), extensionsArr, parser, slotStr); 
		}
	}
	
	/**
	 * Trees passed in the starting intent; they decide whether the remove button is shown and are
	 * sent to the handler once the window is attached.
	 */
	private IconPackImporterXML_Trees pendingTrees = null;
	
	/**
	 * Returns the first importer whose destinations are all satisfied, or null. With
	 * updateValuesForSlots set, destinations are matched against the archive entry list in
	 * mDivideBuffer; without it, each is resolved under the storage folder and must exist on disk.
	 * Example: destinations A without slot, and B and C in slot 1 give an expected count of 3; A
	 * matching adds 1, and B matching makes slot group 1 add its size 2, so 3 equals 3 and this
	 * importer is chosen; with neither B nor C present the count stays 1.
	 */
	private static IconPackImporterXMLReader.IconPackImporterXML_Importer findImporter(XmlResourceParser xmlResourceParser, ArrayList<String> mDivideBuffer, boolean updateValuesForSlots)
	{
		IconPackImporterXMLReader.IconPackImporterXML_Document newBatch = parseIconPackDocument(xmlResourceParser);
		
		if (newBatch == null) {
			return null;
		}
		
		ArrayList<String> mMatchedDestinations = new ArrayList<String>();
		// The same storage folder that findTargetFile extracts into and that the association
		// thread reads from.
		final File storageFolderFile = DisplayUtils.getStorageFile("", ResBaseAPI.V("REi%;R4hKV3D"), true, true);
		ArrayList<ArrayList<IconPackImporterXMLReader.IconPackImporterXML_ValueAndDestination>> mDestinationsPerSlotIndex = new ArrayList<ArrayList<IconPackImporterXMLReader.IconPackImporterXML_ValueAndDestination>>();
		
		for (IconPackImporterXMLReader.IconPackImporterXML_Importer importerXML_Importer : newBatch.importers)
		{
			if (!importerXML_Importer.hasFolders()) {
				continue;
			}
			
			int numDestinationsExpected = 0;
			int numDestinationsCompleted = 0;
			
			// Both lists are reused per importer, so they must be cleared before each one or
			// matches from an earlier importer would count for this one.
			mMatchedDestinations.clear();
			mDestinationsPerSlotIndex.clear();
			
			for (IconPackImporterXMLReader.IconPackImporterXML_ImporterFolder iconPackImporterXML_ImporterFolder : importerXML_Importer.folders)
			{
				if (!iconPackImporterXML_ImporterFolder.hasDestinations()) {
					continue;
				}
				
				for (IconPackImporterXMLReader.IconPackImporterXML_ValueAndDestination iconPackImporterXML_ValueAndDestination : iconPackImporterXML_ImporterFolder.destinations)
				{
					String value = iconPackImporterXML_ValueAndDestination.mValue;
					boolean alreadyChecked = false;
					
					// A value already matched or already placed in a slot group is not counted
					// again, so a repeated destination value counts once; an unmatched value is
					// never recorded here and counts again on each repeat.
					for (String previousDestination : mMatchedDestinations)
					{
						if (previousDestination.equals(iconPackImporterXML_ValueAndDestination.mValue))
						{
							alreadyChecked = true;
							break;
						}
					}
					
					if (!alreadyChecked) {
						numDestinationsExpected++;
						
						if (updateValuesForSlots)
						{
							// destinations with a slot are checked per slot group afterwards
							if (iconPackImporterXML_ValueAndDestination.slot != null)
							{
								mMatchedDestinations.add(iconPackImporterXML_ValueAndDestination.mValue);
								
								// slot must parse as a decimal integer of at least 1: a value that
								// does not parse throws, and slot 0 would index -1. For slot 2
								// with no groups yet, two empty groups are added and the
								// destination goes into index 1.
								if (mDestinationsPerSlotIndex.size() < Integer.valueOf(iconPackImporterXML_ValueAndDestination.slot)) {
									while (mDestinationsPerSlotIndex.size() <  Integer.valueOf(iconPackImporterXML_ValueAndDestination.slot)) {
										mDestinationsPerSlotIndex.add(new ArrayList<IconPackImporterXMLReader.IconPackImporterXML_ValueAndDestination>());
									}
								}
								
								mDestinationsPerSlotIndex.get(Integer.valueOf(iconPackImporterXML_ValueAndDestination.slot) - 1).add(iconPackImporterXML_ValueAndDestination);
								
								// Slot destinations are counted as expected here but completed
								// only in the group pass after the loop.
								continue;
							}
							
							if (!matchesAnyPath(mDivideBuffer, value))
							{
								continue;
							}
							
							mMatchedDestinations.add(iconPackImporterXML_ValueAndDestination.mValue);
						} else
						{
							// The destination's own value is resolved, so the path ends in the
							// value's last segment; a value ending in a '*' segment yields a path
							// ending in '*', which fileOrWildcardExists treats as a prefix.
							final File destinationFile = resolveDestinationFile(storageFolderFile, iconPackImporterXML_ValueAndDestination, iconPackImporterXML_ValueAndDestination.mValue);
							
							if (destinationFile == null || !fileOrWildcardExists(destinationFile))
							{
								continue;
							}
							
							mMatchedDestinations.add(value);
						}
						
						numDestinationsCompleted++;
					}
				}
			}
			
			// Each group counts fully when any of its members matches the archive and not at all
			// otherwise; only groups filled in archive mode exist, since the list stays empty when
			// updateValuesForSlots is false.
			if (mDestinationsPerSlotIndex.size() > 0)
			{
				for (ArrayList<IconPackImporterXMLReader.IconPackImporterXML_ValueAndDestination> slot : mDestinationsPerSlotIndex)
				{
					boolean foundMatch = false;
					
					for (IconPackImporterXMLReader.IconPackImporterXML_ValueAndDestination iconPackImporterXML_ValueAndDestination : slot) {
						foundMatch |= matchesAnyPath(mDivideBuffer, iconPackImporterXML_ValueAndDestination.mValue);
					}
					
					if (foundMatch)
					{
						for (int i = 0; i < slot.size(); i++) {
							numDestinationsCompleted++;
						}
					}
					
				}
			}
			
			// An importer whose expected count is zero, because all its folders are empty, also
			// passes this test.
			if (numDestinationsCompleted == numDestinationsExpected) {
				return importerXML_Importer;
			}
		}
		
		return null;
	}
	
	/**
	 * Maps one archive entry path, already carrying the entries prefix, to a file under the
	 * storage folder, or returns null. Destinations are tried in order and the first one whose
	 * value matches and whose resolved file lies inside the storage folder wins. An empty path, a
	 * null importer or one without folders gives null.
	 */
	private static File findTargetFile(IconPackImporterXMLReader.IconPackImporterXML_Importer mImporter, String encodedPath)
	{
		if (mImporter != null && mImporter.hasFolders() && encodedPath != null)
		{
			if (encodedPath.isEmpty()) {
				return null;
			}
			
			final File mStorageFile = DisplayUtils.getStorageFile("", ResBaseAPI.V("REi%;R4hKV3D"), true, true);
			
			for (IconPackImporterXMLReader.IconPackImporterXML_ImporterFolder iconPackImporterXML_ImporterFolder : mImporter.folders)
			{
				if (!iconPackImporterXML_ImporterFolder.hasDestinations()) {
					continue;
				}

				for (IconPackImporterXMLReader.IconPackImporterXML_ValueAndDestination iconPackImporterXML_ValueAndDestination : iconPackImporterXML_ImporterFolder.destinations)
				{
					String mValueString = iconPackImporterXML_ValueAndDestination.mValue;
					boolean mIsWildcard = mValueString.endsWith("*");

					if (mIsWildcard) {
						mValueString = mValueString.substring(0, mValueString.length() - 1);
					}

					if ((mIsWildcard && encodedPath.startsWith(mValueString)) || encodedPath.equals(mValueString))
					{
						File mTargetFile = resolveDestinationFile(mStorageFile, iconPackImporterXML_ValueAndDestination, encodedPath);

						// Compares canonical paths, so an entry whose name holds '..' segments
						// that would lead out of the storage folder is not returned; the loop then
						// tries later destinations.
						if (mTargetFile != null && isInsideFolder(mStorageFile, mTargetFile))
						{
							return mTargetFile;
						}
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Both paths are made canonical before comparing. A separator is appended to the base before
	 * the prefix test, so with base /a/b the target /a/b/c passes while the sibling /a/bc does
	 * not. A failing canonicalisation returns false, and a null folder is measured against the
	 * current directory.
	 */
	private static boolean isInsideFolder(File folder, File file)
	{
		try {
			final String base = (folder != null ? folder : new File("")).getCanonicalPath();
			final String target = file.getCanonicalPath();
			return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	private static File resolveDestinationFile(File storageFolderFile, IconPackImporterXMLReader.IconPackImporterXML_ValueAndDestination iconPackImporterXML_ValueAndDestination, String matchingSource)
	{
		final String slash = ResBaseAPI.V("%4Rh4sl");
		ArrayList<String> bufferedSegments = new ArrayList<String>();
		String[] split;
		
		// Segments are stored in reverse so that the last index holds the first path segment, and
		// removing from the end consumes segments from the start of the path.
		split = matchingSource.split(slash);
		
		for (int i = split.length - 1; i >= 0; i--) {
			bufferedSegments.add(split[i]);
		}
		
		ArrayList<String> bufferedValueArray = new ArrayList<String>();
		split = iconPackImporterXML_ValueAndDestination.mValue.split(slash);
		
		for (int i = split.length - 1; i >= 0; i--) {
			bufferedValueArray.add(split[i]);
		}

		ArrayList<String> mRemainingSubDestinations = new ArrayList<String>();
		
		if (bufferedSegments.size() > 0 && bufferedValueArray.size() > 0)
		{
			for (int valueIndex = bufferedValueArray.size() - 1; valueIndex >= 0; valueIndex--)
			{
				final String valueSegment = bufferedValueArray.get(valueIndex);
				
				if (!valueSegment.isEmpty())
				{
					for (int divisionIndex = bufferedSegments.size() - 1; divisionIndex >= 0; divisionIndex--)
					{
						final String divisionSegment = bufferedSegments.get(divisionIndex);
						
						if (divisionSegment.isEmpty()) {
							bufferedSegments.remove(divisionIndex);
						} else if (divisionSegment.equals(valueSegment) && mRemainingSubDestinations.size() <= 0) {
							bufferedSegments.remove(divisionIndex);
							break;
						} else
						{
							mRemainingSubDestinations.add(divisionSegment);
						}
					}
					
					// The first value segment that leads to collection ends the walk, since all
					// remaining source segments have been gathered by then.
					if (mRemainingSubDestinations.size() > 0) {
						break;
					}
				} else {
					bufferedValueArray.remove(valueIndex);
				}
			}
		}
		
		File file = null;
		String importFilePath = iconPackImporterXML_ValueAndDestination.mDestination;
		
		if (mRemainingSubDestinations.size() > 0) {
			// A separator is added only when missing, so destinations written with or without a
			// trailing separator give the same result here.
			if (!importFilePath.endsWith(slash)) {
				importFilePath += slash;
			}
			
			for (int i = 0; i < mRemainingSubDestinations.size(); i++)
			{
				importFilePath += mRemainingSubDestinations.get(i);
				
				if (i < (mRemainingSubDestinations.size() - 1)) {
					importFilePath += slash;
				}
			}
			
			String ext = null;
			
			// The extension is what follows the last dot of the whole source; a dot at index 0 or
			// no dot at all leaves ext null, which skips the check and allows the file.
			if (matchingSource.lastIndexOf(".") > 0) {
				ext = matchingSource.substring(matchingSource.lastIndexOf(".") + 1, matchingSource.length());
			}
			
			// Extensions compare ignoring case, so png in the list accepts x.PNG; an empty or
			// missing list accepts every extension.
			if (ext != null && iconPackImporterXML_ValueAndDestination.extensions != null && iconPackImporterXML_ValueAndDestination.extensions.length > 0)
			{
				boolean allowExtension = false;
				
				for (String extension : iconPackImporterXML_ValueAndDestination.extensions)
				{
					if (extension.equalsIgnoreCase(ext))
					{
						allowExtension = true;
						break;
					}
				}
				
				if (!allowExtension) {
					return null;
				}
			}
		} else
		{
			// When the whole source was consumed by the value, only its last path component is
			// appended, with no separator added, so a destination meant as a folder must itself
			// end with one.
			File fileFromDivisionCacheFilename = new File(matchingSource);
			importFilePath += fileFromDivisionCacheFilename.getName();
		}
			
		file = new File(storageFolderFile, importFilePath);
			
		return file;
	}
	
	/**
	 * Returns the value of the first tree with the requested type, or null when there is none or
	 * the list is empty. Trees whose value could not be read were retyped INFO_UNKNOWN, so they
	 * are not found by their original type.
	 */
	public static String getTreeValue(IconPackImporterXML_Trees trees, IconPackImporterXMLReader.InfoType infoType)
	{
		if (trees != null)
		{
			final int length = (trees.trees == null) ? 0 : trees.trees.size();
			
			if (length <= 0) {
				return null;
			}
			
			for (IconPackImporterXML_Tree tree : trees.trees) {
				if (tree.infoType == infoType) {
					return tree.value;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Opens the extracted file as plain XML and hands it to parseTreesFromStream. Returns null for
	 * a null file or parser, a parser without items, a missing path or a directory, and also when
	 * reading or parsing throws; the stream is closed on every path.
	 */
	private static ArrayList<IconPackImporterXML_Tree> parseTreesFromFile(File mCacheSourceFile, IconPackImporterXMLReader.IconPackImporterXML_Parser iconPackImporterXML_Parser)
	{
		if (mCacheSourceFile == null || iconPackImporterXML_Parser == null || !(iconPackImporterXML_Parser.items != null && iconPackImporterXML_Parser.items.size() > 0)) {
			return null;
		}
		
		if (!mCacheSourceFile.exists()) {
			return null;
		} else if (!mCacheSourceFile.isFile())
		{
			return null;
		}
		
		BufferedInputStream in = null;
		
		try
		{
			final XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			in = new BufferedInputStream(new FileInputStream(mCacheSourceFile));
			// A null encoding lets the pull parser detect the encoding from the document itself.
			parser.setInput(in,  null);
			
			ArrayList<IconPackImporterXML_Tree> mParserTrees = parseTreesFromStream(parser, iconPackImporterXML_Parser);

			return mParserTrees;
		} catch (final IOException e)
		{
			
		} catch (final XmlPullParserException e)
		{
			
		} finally
		{
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					
				}
				in = null;
			}
		}
		
		return null;
	}
	
	/**
	 * Works in two passes over the parser definition and the file. First it builds one tree per
	 * item whose path starts with a slash, holding the path's element names in reverse with the
	 * suffix as the attribute to read; items with other paths produce no tree. Then it walks the
	 * document and, at each start tag that equals a tree's next expected element, lets
	 * parseTreeValues descend into that element.
	 */
	private static ArrayList<IconPackImporterXML_Tree> parseTreesFromStream(XmlPullParser parser, IconPackImporterXMLReader.IconPackImporterXML_Parser iconPackImporterXML_Parser) throws IOException, XmlPullParserException
	{
		ArrayList<IconPackImporterXML_Tree> mParserTrees = new ArrayList<IconPackImporterXML_Tree>(iconPackImporterXML_Parser.items.size());
		
		try {
			for (IconPackImporterXMLReader.IconPackImporterXML_ParserItem iconPackImporterXML_ParserItem : iconPackImporterXML_Parser.items)
			{
				String path = null;
				
				String[] split = null;
				
				if (iconPackImporterXML_ParserItem.path != null && !iconPackImporterXML_ParserItem.path.isEmpty())
				{
					if (iconPackImporterXML_ParserItem.path.startsWith("/"))
					{
						path = iconPackImporterXML_ParserItem.path;
						
						split = null;
						
						String suffix = iconPackImporterXML_ParserItem.getSuffix();
						
						if (suffix != null && !suffix.isEmpty())
						{
							// The leading slash and the last suffix.length() + 1 characters are
							// removed; for a path of 12 characters with a 3-character suffix this
							// keeps characters 1 to 7. A one-character suffix leaves the path
							// untrimmed.
							if (suffix.length() > 1)
							{
								path = path.substring(1, path.length() - (suffix.length() + 1));
							}
						}
						
						split = path.split("/");
					}
				}
				
				if (split == null || split.length == 0) {
					continue;
				}
				
				ArrayList<String> value = new ArrayList<String>(split.length);
				
				// Blank segments, such as the empty one before a leading slash, are skipped, and
				// the order is reversed so that getLastValue gives the first element of the path.
				for (int i = split.length - 1; i >= 0; i--)
				{
					if (split[i] == null || split[i].trim().isEmpty()) {
						continue;
					}
					
					value.add(split[i]);
				}
				
				mParserTrees.add(new IconPackImporterXML_Tree(value, iconPackImporterXML_ParserItem.getSuffix(), iconPackImporterXML_ParserItem.infoType));
			}
			
			mParserTrees.trimToSize();
		} catch (Exception ex) {
			// Any exception while building the trees discards the whole result, so the caller sees
			// the same null as for an unreadable file.
			return null;
		}

		parser.next();
		int eventType = parser.getEventType();

		while (eventType != XmlPullParser.END_DOCUMENT)
		{
			if (eventType == XmlPullParser.START_TAG)
			{
				// parseTreeValues advances the shared parser, so the trees checked after it are
				// compared against the position it left.
				for (IconPackImporterXML_Tree tree : mParserTrees)
				{
					if (tree.isEmpty()) {
						continue;
					}

					final String v = tree.getLastValue();
					
					if (parser.getName().equalsIgnoreCase(v))
					{
						// Association trees keep their element so parseTreeValues is entered with
						// a non-empty tree, which it requires to take the association branch;
						// other trees drop the matched element before descending.
						if (tree.infoType != IconPackImporterXMLReader.InfoType.INFO_ICONASSOCIATION) {
							tree.removeLastValue();
						}
						
						parseTreeValues(parser, iconPackImporterXML_Parser, tree, v);
					}
				}
			}
			
			eventType = parser.next();
		}

		return mParserTrees;
	}
	
	/**
	 * Adds every file below directory, recursing into subfolders, as its absolute path with the
	 * first rootDirLen characters removed. With a root of /s/p, which is 4 characters, the file
	 * /s/p/a/b.png is stored as /a/b.png. A folder that cannot be listed is skipped silently.
	 */
	private static void collectFilePaths(int rootDirLen, File directory, ArrayList<String> files)
	{
		File[] dirFiles = directory.listFiles();
		
		if (dirFiles == null) {
			return;
		}
		
		for (File file : dirFiles)
		{
			if (file.isDirectory()) {
				collectFilePaths(rootDirLen, file, files);
			} else
			{
				String path = file.getAbsolutePath();
				path = path.substring(rootDirLen);
				files.add(path);
			}
		}
	}

	/**
	 * Consumes events inside the element named endTag. For association trees it gathers attribute
	 * records and returns. For other trees it looks for the next expected element, pops it, makes
	 * it the new endTag and repeats until no element is left, then reads the value at that
	 * element. Example: for the path /theme/name the caller matches theme, leaving [name]; this
	 * finds name, pops it, and reads its attribute or text. If an expected element is missing
	 * before endTag closes, it returns with the tree unchanged.
	 */
	private static void parseTreeValues(XmlPullParser parser, IconPackImporterXMLReader.IconPackImporterXML_Parser iconPackImporterXML_Parser, IconPackImporterXML_Tree tree, String endTag) throws IOException, XmlPullParserException
	{
		treeLoop:
		while (!tree.isEmpty())
		{
			if (tree.infoType == IconPackImporterXMLReader.InfoType.INFO_ICONASSOCIATION)
			{
				parser.next();
				int eventType = parser.getEventType();
				// The element names are dropped and the list is reused to hold the records.
				tree.values.clear();

				for (IconPackImporterXMLReader.IconPackImporterXML_ParserItem iconPackImporterXML_ParserItem : iconPackImporterXML_Parser.items)
				{
					// Only the first association item that lists attribute names is used; every
					// path in this branch returns after it.
					if (iconPackImporterXML_ParserItem.infoType != IconPackImporterXMLReader.InfoType.INFO_ICONASSOCIATION || !(iconPackImporterXML_ParserItem.attributeNames != null && iconPackImporterXML_ParserItem.attributeNames.length > 0)) {
						continue;
					}

					tree.attributeNames = iconPackImporterXML_ParserItem.attributeNames;

					while (eventType != XmlPullParser.END_DOCUMENT)
					{
						if (eventType == XmlPullParser.START_TAG)
						{
							int foundAttributes = 0;
							
							for (String attributeName : iconPackImporterXML_ParserItem.attributeNames)
							{
								if (parser.getAttributeValue(null, attributeName) != null) {
									foundAttributes++;
								}
							}
							
							// A start tag counts when it has at least one of the listed
							// attributes, and then one value per listed name is added, null where
							// absent, so values always holds whole records of
							// attributeNames.length entries. Later code reads offset 0 as the
							// component, 1 as the icon name and 2 as the label, so a parser must
							// list at least three names.
							if (foundAttributes > 0 && iconPackImporterXML_ParserItem.attributeNames.length >= foundAttributes) {
								for (String attributeName : iconPackImporterXML_ParserItem.attributeNames)
								{
									tree.values.add(parser.getAttributeValue(null, attributeName));
								}
							}
						} else if (eventType == XmlPullParser.END_TAG)
						{
							if (parser.getName().equalsIgnoreCase(endTag))
							{
								return;
							}
						}
						
						eventType = parser.next();
					}
					
					return;
				}

				return;
			} else
			{
				parser.next();
				int eventType = parser.getEventType();

				while (eventType != XmlPullParser.END_DOCUMENT)
				{
					if (eventType == XmlPullParser.START_TAG)
					{
						final String v = tree.getLastValue();

						if (parser.getName().equalsIgnoreCase(v))
						{
							tree.removeLastValue();
							endTag = v;
							// Restarting the outer loop re-checks isEmpty: with more elements left
							// it searches deeper, and once the last one has been popped it leaves
							// the loop to read the value at the current start tag.
							continue treeLoop;
						}
					} else if (eventType == XmlPullParser.END_TAG)
					{
						if (parser.getName().equalsIgnoreCase(endTag))
						{
							return;
						}
					}

					eventType = parser.next();
				}
				
				return;
			}
		}
		
		String value = null;
		
		// Without an attribute name the value is the text directly inside the element: text
		// followed by the element's own end tag is kept, while a nested start tag or another end
		// tag gives null.
		if (tree.value == null || tree.value.isEmpty())
		{
			parser.next();
			int eventType = parser.getEventType();
			
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				if (eventType == XmlPullParser.START_TAG) {
					value = null;
					break;
				} else if (eventType == XmlPullParser.END_TAG)
				{
					if (parser.getName().equalsIgnoreCase(endTag))
					{
						break;
					} else {
						value = null;
						break;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					value = parser.getText();
				}
				
				eventType = parser.next();
			}
		} else
		{
			// With an attribute name the value is read from the start tag the parser is still on.
			value = parser.getAttributeValue(null, tree.value);
		}
		
		tree.values.clear();
		// With values null the tree now counts as empty, so the stream walker never matches it
		// again and a tree is read at most once, at its first match.
		tree.values = null;
		tree.value = value;

		if (value == null) {
			// A tree with no value is retyped, which hides it from findTree and getTreeValue
			// lookups by its original type.
			tree.infoType = IconPackImporterXMLReader.InfoType.INFO_UNKNOWN;
		}
	}
	
	/**
	 * All trees parsed for one icon pack; this is what the association thread saves, what is sent
	 * to the activity in message 4, and what findIconDrawable reads.
	 */
	public static class IconPackImporterXML_Trees implements Parcelable
    {
    	public final static Parcelable.Creator<IconPackImporterXML_Trees> CREATOR = new Parcelable.Creator<IconPackImporterXML_Trees>() {
    		
    		@Override
    		public IconPackImporterXML_Trees createFromParcel(Parcel in) {
    			return new IconPackImporterXML_Trees(in);
    		}
    		
    		@Override
    		public IconPackImporterXML_Trees[] newArray(int size) {
    			return new IconPackImporterXML_Trees[size];
    		}
    	};
    	
    	ArrayList<IconPackImporterXML_Tree> trees;
    	
    	IconPackImporterXML_Trees()
    	{
    		this.trees = new ArrayList<IconPackImporterXML_Tree>();
    	}
    	
    	IconPackImporterXML_Trees(Parcel in)
    	{
    		this.trees = in.createTypedArrayList(IconPackImporterXML_Tree.CREATOR);
    	}
    	
    	final IconPackImporterXML_Tree findTree(IconPackImporterXMLReader.InfoType infoType)
    	{
    		return findTree(infoType, false);
    	}
    	
    	/**
    	 * Returns the first tree of the requested type; with isNotEmpty set, trees of that type
    	 * with a null or empty value are passed over and a later one may be returned.
    	 */
    	final IconPackImporterXML_Tree findTree(IconPackImporterXMLReader.InfoType infoType, boolean isNotEmpty)
    	{
    		if (this.trees == null) {
    			return null;
    		}
    		
    		for (IconPackImporterXML_Tree tree : this.trees) {
    			if (tree.infoType == infoType)
    			{
    				if (isNotEmpty)
    				{
    					if (tree.value == null || tree.value.isEmpty()) {
    						continue;
    					}
    				}
    				
    				return tree;
    			}
    		}
    		
    		return null;
    	}
    	
		@Override
		public int describeContents() {
			return 0;
		}
		
		@Override
		public void writeToParcel(Parcel out, int flags)
		{
			out.writeTypedList(this.trees);
		}
    }
	
	/**
	 * During parsing, values holds the element path in reverse and value holds the attribute to
	 * read. After parsing, a scalar tree has values null and value set to the text read, while an
	 * association tree keeps value and holds its records in values, with attributeNames giving the
	 * record length.
	 */
	public static class IconPackImporterXML_Tree implements Parcelable
	{
		ArrayList<String> values;
		IconPackImporterXMLReader.InfoType infoType;
		String value;
		String[] attributeNames = null;
		
		IconPackImporterXML_Tree(ArrayList<String> values, String value, IconPackImporterXMLReader.InfoType infoType)
		{
			this.values = values;
			this.value = value;
			this.infoType = infoType;
		}

		IconPackImporterXML_Tree(Parcel in)
		{
			this.values = in.createStringArrayList();
			this.infoType = (IconPackImporterXMLReader.InfoType)in.readSerializable();
			this.value = in.readString();
			this.attributeNames = in.createStringArray();
		}
		
		final void removeLastValue()
		{
			if (this.values == null) {
				return;
			} else if (this.values.size() <= 0) {
				return;
			}
			
			this.values.remove(this.values.size() - 1);
		}
		
		/**
		 * Throws on an empty or null list, so callers check isEmpty first.
		 */
		final String getLastValue()
		{
			return this.values.get(this.values.size() - 1);
		}
		
		public final boolean isEmpty()
		{
			return this.values == null || this.values.isEmpty();
		}
		
		final int getAttributeCount()
		{
			if (attributeNames != null) {
				return attributeNames.length;
			}
			
			return 0;
		}
		
		/**
		 * True only for a tree that received attribute names and still has a values list, which in
		 * practice means a parsed association tree.
		 */
		final boolean hasEntries()
		{
			return (this.attributeNames != null && this.attributeNames.length > 0) && this.values != null;
		}
		
		public final static Parcelable.Creator<IconPackImporterXML_Tree> CREATOR = new Parcelable.Creator<IconPackImporterXML_Tree>() {
			@Override
			public IconPackImporterXML_Tree createFromParcel(Parcel in) {
				return new IconPackImporterXML_Tree(in);
			}
			
			@Override
			public IconPackImporterXML_Tree[] newArray(int size) {
				return new IconPackImporterXML_Tree[size];
			}
		};

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			out.writeStringList(this.values);
			out.writeSerializable(this.infoType);
			out.writeString(this.value);
			out.writeStringArray(this.attributeNames);
		}
	}
	
	/**
	 * The volatile field is copied once so the null check and the send use the same handler even
	 * if the activity detaches in between. Returns false when no activity is attached. Codes used:
	 * 1 is a progress item, 2 marks the start of loading, 3 the end of loading with arg1 1 on
	 * success, and 4 carries trees.
	 */
	private static boolean sendHandlerMessage(final int whatType, int arg1, final Bundle bundle)
	{
		final Handler handler = mHandler;
		
		if (handler == null) {
			return false;
		}
		
		Message message = new Message();
		message.what = whatType;
		message.arg1 = arg1;
		message.arg2 = 0;
		
		if (bundle != null) {
			message.setData(bundle);
		}
		
		return handler.sendMessage(message);
	}
	
	/**
	 * Without showProgress the item goes to the activity as message 1 and no notification is
	 * touched. Otherwise a finished state cancels notification 6 and discards the builder, and any
	 * other state creates or updates the builder and posts notification 6 as ongoing and not
	 * clearable. A bar is determinate only when 0 < progress < max: 30 of 120 shows a bar, while 0
	 * of 120 or 120 of 120 shows an indeterminate one.
	 */
	@TargetApi(21)
	private static boolean updateImportNotification(Context context, boolean showProgress, UnpackAPKUpdateIDEItem pde)
	{
		if (!showProgress)
		{
			Bundle bundle = new Bundle(1);
			bundle.putParcelable(ResBaseAPI.V("D)ivp71"), pde);
			return sendHandlerMessage(1, 0, bundle);
		}
		
		boolean sent = false;
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		if (pde.state == ImportState.STATE_FINISHED) {
			manager.cancel(6);
			notificationBuilder = null;
			sent = true;
		} else
		{
		
			if (notificationBuilder == null) {
				
				notificationBuilder = new NotificationCompat.Builder(context);
				notificationBuilder
				.setContentTitle(context.getString(R.string.app_name) + " - " + context.getString(R.string.iconPackImporter_title));
				// The string is the value of Notification.CATEGORY_PROGRESS, and priority 1 below
				// is PRIORITY_HIGH.
				notificationBuilder.setCategory("progress"); 
				notificationBuilder.setAutoCancel(false);
				notificationBuilder.setShowWhen(true);
				notificationBuilder.setPriority(1);
				
				if ((pde.max > pde.progress && pde.progress > 0)) {
					notificationBuilder.setProgress(pde.max, pde.progress, false); 
				} else {
					notificationBuilder.setProgress(0, 0, true); 
				}
				
				// On creation the initial and unknown states fall to the default icon and keep the
				// progress set just above.
				switch (pde.state)
				{
					case STATE_ERROR:
						notificationBuilder.setSmallIcon(android.R.drawable.ic_dialog_alert); 
						notificationBuilder.setProgress(0, 0, false); 
						break;
					case STATE_PROGRESS:
						if ((pde.max > pde.progress && pde.progress > 0)) {
							notificationBuilder.setProgress(pde.max, pde.progress, false); 
							notificationBuilder.setSmallIcon(R.drawable.ic_icon_pack_notification); 
						} else {
							notificationBuilder.setProgress(0, 0, true); 
							notificationBuilder.setSmallIcon(R.drawable.ic_icon_pack_notification); 
						}
						break;
					default:
						notificationBuilder.setSmallIcon(R.drawable.ic_icon_pack_notification); 
				}
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				{
					// Zero is VISIBILITY_PRIVATE, which this builder call only applies from
					// Lollipop on.
					notificationBuilder.setVisibility(0); 
				}
			} else
			{
				if (pde.state == ImportState.STATE_ERROR) {
					notificationBuilder.setProgress(0, 0, false).setSmallIcon(android.R.drawable.ic_dialog_alert); 
				} else if (pde.state == ImportState.STATE_PROGRESS) {
					if ((pde.max > pde.progress && pde.progress > 0)) {
						notificationBuilder.setProgress(pde.max, pde.progress, false); 
					} else {
						notificationBuilder.setProgress(0, 0, true); 
					}
				} else if (pde.state == ImportState.STATE_INIT) {
					// On an existing builder the initial state removes the bar, since a bounded
					// bar with max 0 is not shown.
					notificationBuilder.setProgress(0, 0, false);
				}
			}
			
			notificationBuilder.setDefaults(0);
			notificationBuilder.setContentText(pde.message);
			
			Notification not = notificationBuilder.build();
			// The flags are set on the built notification, so they apply to each post even though
			// the builder does not carry them.
			not.flags |= Notification.FLAG_ONGOING_EVENT;
			not.flags |= Notification.FLAG_NO_CLEAR;
			manager.notify(6, not);
			
			sent = true;
		}
		
		return sent;
	}
	
	/**
	 * A null result is allowed and makes the activity show its no-pack state.
	 */
	private static boolean sendTreesMessage(IconPackImporterXML_Trees treesResult)
	{
		Bundle bundle = new Bundle(1);
		bundle.putParcelable(ResBaseAPI.V(";65ukABjK"), treesResult);
		return sendHandlerMessage(4, 0, bundle);
	}
	
	/**
	 * A trailing '*' is removed and makes the test a prefix test; the remaining string also
	 * matches exactly. Example: x* matches x1.png and x itself, while x without '*' matches only
	 * x. An empty list never matches.
	 */
	private static boolean matchesAnyPath(ArrayList<String> mDivideBuffer, String string)
	{
		boolean containsWildcard = string.endsWith("*"); 
		
		if (containsWildcard) {
			string = string.substring(0, string.length() - 1);
		}
		
		for (String value : mDivideBuffer)
		{
			if (containsWildcard)
			{
				if (value.startsWith(string)) {
					return true;
				}
			}
			
			if (value.equals(string)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Used when no importer is given to the association thread: it collects the relative paths of
	 * files already in storage and runs findImporter in stored mode, which checks each destination
	 * against the files on disk. Returns null when the storage folder is missing.
	 */
	private static IconPackImporterXMLReader.IconPackImporterXML_Importer findStoredImporter(XmlResourceParser parser)
	{
		File parentFolderFile = DisplayUtils.getStorageFile("", ResBaseAPI.V("REi%;R4hKV3D"), true, true);
		
		if (parentFolderFile != null && parentFolderFile.exists())
		{
			int rootDirLen = parentFolderFile.getAbsolutePath().length();
			ArrayList<String> fileNames = new ArrayList<String>();
			collectFilePaths(rootDirLen, parentFolderFile, fileNames);
			return findImporter(parser, fileNames, false);
		}
		
		return null;
	}
	
	private final class IconRowHolder
	{
		IconViewHolder viewHolder;
		IconEntry entry;
	}
	
	private final class IconViewHolder
	{
		ImageView newBadgeView;
		ImageView iconView;
		LinearLayout oldIconLayout;
		TextView titleView;
		TextView summaryView;
	}
	
	private final class IconEntry
	{
		final String key;
		final String iconPath;
		final String title;
		
		IconEntry(String key, String iconPath, String title)
		{
			this.key = key;
			this.iconPath = iconPath;
			this.title = title;
		}
	}
	
	/**
	 * Shows one row per icon record; items may be null, which getCount reports as an empty list.
	 */
	private final class IconListAdapter extends ArrayAdapter
	{
		private List<IconEntry> items = null;
		
		IconListAdapter(Context context, List<IconEntry> objects)
		{
			super(context, R.layout.preference_ocr_languageitem, objects);
			this.items = objects;
		}
		
		private IconEntry getItemAt(int position) {
			return items.get(position);
		}
		
		@Override
		public final int getCount() {
			if (items == null) {
				return 0;
			}

			return items.size();
		}

		@Override
		public final Object getItem(int position) {
			return getItemAt(position);
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}
		
		/**
		 * Reuses a recycled row through the holder in its tag, so findViewById runs only when a
		 * row is first inflated. A path containing a dot is taken as found and decoded into the
		 * new-icon badge; otherwise the title is struck through and a not-found text is shown.
		 */
		@Override
		public final View getView(int position, View convertView, ViewGroup parent)
		{
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			IconViewHolder iconViewHolder = null;
			
			if (convertView == null)
			{
			    convertView = inflater.inflate(R.layout.iconpackimporter_iconitem, parent, false);
			    
			    iconViewHolder = new IconViewHolder();
			    iconViewHolder.iconView = (ImageView)convertView.findViewById(R.id.imageView_iconPackImporter_icon);
			    iconViewHolder.newBadgeView = (ImageView)convertView.findViewById(R.id.imageView_iconPackImporter_iconNew);
			    
			    iconViewHolder.titleView = (TextView)convertView.findViewById(R.id.textView_iconPackImporter_title);
			    iconViewHolder.summaryView = (TextView)convertView.findViewById(R.id.textView_iconPackImporter_summary);
			    iconViewHolder.oldIconLayout = (LinearLayout)convertView.findViewById(R.id.linearLayout_iconPackImporter_oldIcon);
			    
			    convertView.setTag(iconViewHolder);
			} else
			{
			    iconViewHolder = (IconViewHolder)convertView.getTag();
			}
			
			final IconEntry item = getItemAt(position);
			
			if (item == null) {
				return convertView;
			}
			
			boolean found = item.iconPath != null && item.iconPath.contains(".");
			
			iconViewHolder.titleView.setText(item.title);
			
			Drawable newIcon = null;
			
			if (found)
			{
				iconViewHolder.titleView.setPaintFlags(iconViewHolder.summaryView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
				iconViewHolder.summaryView.setText(item.iconPath);
				
				newIcon = DisplayUtils.buildRounded(getContext(), BitmapFactory.decodeFile(item.iconPath), 36);
			} else
			{
				iconViewHolder.titleView.setPaintFlags(iconViewHolder.summaryView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				iconViewHolder.summaryView.setText(getString(R.string.iconPackImporter_fileNotFound));
			}
			
			IconRowHolder iconRowHolder = new IconRowHolder();
			iconRowHolder.entry = item;
			iconRowHolder.viewHolder = iconViewHolder;
			
			// The ListView's tag is the Boolean the show-old-icons checkbox stores; when it is
			// true, the app's current activity icon is loaded from the component in key.
			if (parent != null && parent.getTag() != null && ((Boolean)parent.getTag())) {
				try
				{
					iconRowHolder.viewHolder.oldIconLayout.setVisibility(View.VISIBLE);
					
					String[] parsed = DisplayUtils.parseComponent(item.key);
					if (parsed == null) {
						// Throwing sends an unparseable key through the same catch that clears the
						// image.
						throw new NullPointerException();
					}
					
					iconRowHolder.viewHolder.iconView.setImageDrawable(DisplayUtils.loadActivityIcon(getContext(), parsed[0], parsed[1], false));
					
				} catch (Exception exc) {
					iconRowHolder.viewHolder.iconView.setImageDrawable(null);
				}
			} else {
				iconRowHolder.viewHolder.oldIconLayout.setVisibility(View.GONE);
			}
			
			iconViewHolder.newBadgeView.setImageDrawable(newIcon);
			
			return convertView;
		}
	}
	
	/**
	 * Finds the icon an association maps to a package, drawn at size 48. The target may carry a
	 * part before the divide separator, which must then equal the activity part of the record's
	 * component. The package must be installed. Records are walked in steps of the attribute count
	 * and the first matching one with a non-null icon path is decoded; no match gives null.
	 */
	public static Drawable findIconDrawable(Context context, IconPackImporterXML_Trees trees, String targetIconSource)
	{
		if (trees == null || targetIconSource == null || targetIconSource.isEmpty()) {
			return null;
		}

		String divide = ResBaseAPI.V("wais-Wv");
		
		String suffix = null;
		
		if (targetIconSource.contains(divide)) {
			String[] split = targetIconSource.split(divide);
			
			if (split == null) {
				return null;
			}
			
			// Anything other than exactly one separator, giving two parts, rejects the target.
			if (split.length != 2) {
				return null;
			}
			
			suffix = split[0];
			targetIconSource = split[1];
		}
		
		if (!DisplayUtils.isPackageInstalled(context, targetIconSource)) {
			return null;
		}
		
		IconPackImporterXML_Tree iconAssociationTree = trees.findTree(IconPackImporterXMLReader.InfoType.INFO_ICONASSOCIATION, false);

		if (iconAssociationTree == null)
		{
			return null;
		}
		
		if (iconAssociationTree.values == null)
		{
			return null;
		}
		
		for (int i = 0; i < iconAssociationTree.values.size(); i += iconAssociationTree.getAttributeCount())
		{
			String[] parsed = DisplayUtils.parseComponent(iconAssociationTree.values.get(i));
			
			if (parsed == null) {
				continue;
			}
			
			if (!targetIconSource.equals(parsed[0])) {
				continue;
			} else {
				if (suffix != null) {
					if (!suffix.equals(parsed[1])) {
						continue;
					}
				}
			}
			
			// After the association thread has run, offset 1 holds the absolute icon path or null.
			String iconPath = iconAssociationTree.values.get(i + 1);
			
			if (iconPath != null) {
				return DisplayUtils.buildRounded(context, BitmapFactory.decodeFile(iconPath), 48);
			}
		}
		
		return null;
	}
	
	/**
	 * Finds the first start tag matching policiesTag and reads its children until its end tag. The
	 * element matched by parserItemTag holds the parser definitions, and the element matched by
	 * parserListTag holds the importers and requires the definitions to be read first, otherwise
	 * null is returned. Read or parse errors also give null, and no policies tag at all gives
	 * null.
	 */
	private static IconPackImporterXMLReader.IconPackImporterXML_Document parseIconPackDocument(XmlResourceParser mIconPackImporter)
	{
		try {
			new IconPackImporterXMLReader();

			mIconPackImporter.next();
			int eventType = mIconPackImporter.getEventType();
			final String policiesTag = ResBaseAPI.V("G!k!.sAn9M.");

			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				if (eventType == XmlPullParser.START_TAG && mIconPackImporter.getName().equalsIgnoreCase(policiesTag))
				{
					final String policiesName = mIconPackImporter.getName();

					mIconPackImporter.next();
					eventType = mIconPackImporter.getEventType();

					final String parserListTag = ResBaseAPI.V("T.:fe:;QUB");
					final String parserItemTag = ResBaseAPI.V("tH)u:m,R0P-");

					IconPackImporterXMLReader.IconPackImporterXML_Document newBatch = new IconPackImporterXMLReader.IconPackImporterXML_Document();
					ArrayList<IconPackImporterXMLReader.IconPackImporterXML_Importer> importers = null;
					ArrayList<IconPackImporterXMLReader.IconPackImporterXML_Parser> parsers = null;

					while (eventType != XmlPullParser.END_DOCUMENT)
					{
						if (eventType == XmlPullParser.START_TAG)
						{
							if (mIconPackImporter.getName().equalsIgnoreCase(parserListTag))
							{
								if (parsers == null) {
									return null;
								} else if (parsers.size() <= 0) {
									return null;
								}

								// Its exact name is kept for the case-sensitive end-tag test that
								// ends the importer loop.
								final String importerList = mIconPackImporter.getName();

								mIconPackImporter.next();
								eventType = mIconPackImporter.getEventType();

								final String importerTag = ResBaseAPI.V("Uqu_0SMO.E");
								importers = new ArrayList<IconPackImporterXMLReader.IconPackImporterXML_Importer>();

								while (eventType != XmlPullParser.END_DOCUMENT)
								{
									if (eventType == XmlPullParser.START_TAG)
									{
										if (mIconPackImporter.getName().equalsIgnoreCase(importerTag))
										{
											final IconPackImporterXMLReader.IconPackImporterXML_Importer importer = IconPackImporterXMLReader.parseImporter(mIconPackImporter, mIconPackImporter.getName(), parsers);

											importers.add(importer);
										}
									}
									else if (eventType == XmlPullParser.END_TAG)
									{
										if (mIconPackImporter.getName().equals(importerList))
										{
											break;
										}
									}

									eventType = mIconPackImporter.next();
								}
							} else if (mIconPackImporter.getName().equalsIgnoreCase(parserItemTag))
							{
								parsers = IconPackImporterXMLReader.parseParserList(mIconPackImporter, mIconPackImporter.getName());
							}
						} else if (eventType == XmlPullParser.END_TAG)
						{
							if (mIconPackImporter.getName().equals(policiesName))
							{
								break;
							}
						}

						eventType = mIconPackImporter.next();
					}

					// Both lists are stored only when an importer list was read; otherwise the
					// returned document keeps null for both.
					if (importers != null) {
						newBatch.importers = importers;
					}

					if (importers != null) {
						newBatch.parsers = parsers;
					}
					
					return newBatch;
				}

				eventType = mIconPackImporter.next();
			}
		} catch (final IOException e) { 
			
		} catch (final XmlPullParserException e) { 
			
		}

		return null;
	}
	
	/**
	 * Runs one archive import: claims threadState, sends message 2, extracts through
	 * importFromPath, sends message 3 with arg1 1 when an importer was found, marks the state
	 * finished and passes the importer, possibly null, to backgroundSpenPoller.onIconsImported.
	 */
	public final static class IconPackLoaderThread extends Thread
	{
		private final boolean showProgress;
		private final Context mContext;
		private final XmlResourceParser parser;
		private final String packPath;
		private final String preparingComponentsStr;
		private final String detectingImporterStr;
		private final String importingIconsStr;
		private final String unableToFindValidImporterStr;
		
		/**
		 * The status strings are read here, on the creating thread, so the worker needs only the
		 * cached copies.
		 */
		IconPackLoaderThread(Context context, boolean showProgress, XmlResourceParser parser, String packPath)
		{
			this.mContext = context;
			this.showProgress = showProgress;
			this.parser = parser;
			this.packPath = packPath;
			
			preparingComponentsStr = context.getString(R.string.iconPackImporter_preparingComponents);
			detectingImporterStr = context.getString(R.string.iconPackImporter_detectingImporter);
			importingIconsStr = context.getString(R.string.iconPackImporter_importingIcons);
			unableToFindValidImporterStr = context.getString(R.string.iconPackImporter_unableToFindValidImporter);
		}
		
		@Override
		public final void run() {
			
			synchronized (IconPackImporterActivity.class) {
				if (!(IconPackImporterActivity.threadState == ImporterState.STATE_IDLE || IconPackImporterActivity.threadState == ImporterState.STATE_FINISHED)) {
					// The thread owns the parser: it is closed here when another import is
					// running, and by importFromPath after findImporter otherwise.
					parser.close();
					return;
				}
				
				IconPackImporterActivity.threadState = ImporterState.STATE_LOADING;
			}
			
			sendHandlerMessage(2, 0, null);
			
			IconPackImporterXMLReader.IconPackImporterXML_Importer importer = importFromPath(packPath);
			
			sendHandlerMessage(3, importer != null ? 1 : 0, null);
			
			IconPackImporterActivity.threadState = ImporterState.STATE_FINISHED;
			
			backgroundSpenPoller.onIconsImported(importer, showProgress);
		}
		
		/**
		 * Reads the archive twice. The first pass lists every file entry with elementsPrefix
		 * added, and findImporter picks an importer from that list. The second pass copies each
		 * entry that findTargetFile maps to a file. A listing error keeps what was collected so
		 * far, and no importer found ends with an error notification and a null result.
		 */
		private IconPackImporterXMLReader.IconPackImporterXML_Importer importFromPath(String mFilePath)
		{
			updateImportNotification(mContext, showProgress, new UnpackAPKUpdateIDEItem(this.preparingComponentsStr, 0, 0, ImportState.STATE_INIT));
			
			final String elementsPrefix = ResBaseAPI.V("%t%FW,#YO1v?");

			byte[] buffer = new byte[8192];
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			int len = -1;
			ArrayList<String> mDivideBuffer = new ArrayList<String>();
			ZipInputStream in = null;
			
			try
			{
				FileInputStream inFile = new FileInputStream(mFilePath);
				in = new ZipInputStream(new BufferedInputStream(inFile));
				
				ZipEntry zipEntry;
				
				while ((zipEntry = in.getNextEntry()) != null)
				{
					if (zipEntry.isDirectory()) {
						continue;
					}
					
					// The prefix is added here and again in the second pass, so importer values
					// are written against prefixed entry paths.
					String targetFileName = elementsPrefix + zipEntry.getName();
					mDivideBuffer.add(targetFileName);
				}
				
			} catch (final IOException ex) {
				
			} finally
			{
				if (in != null)
				{
					try {
						in.close();
					} catch (IOException e1) {
						
					}
					
					in = null;
				}
			}
			
			updateImportNotification(mContext, showProgress, new UnpackAPKUpdateIDEItem(this.detectingImporterStr, 0, 0, IconPackImporterActivity.ImportState.STATE_INIT));
			IconPackImporterXMLReader.IconPackImporterXML_Importer mImporter = findImporter(this.parser, mDivideBuffer, true);
			this.parser.close();
			
			if (mImporter == null)
			{
				updateImportNotification(mContext, showProgress, new UnpackAPKUpdateIDEItem(unableToFindValidImporterStr, 0, 0, ImportState.STATE_ERROR));
				return mImporter;
			}
			
			backgroundSpenPoller.prepareIconImport();
			
			// max is the count of file entries only, while position in the loop below also counts
			// directory entries, so position can pass max; the notification then falls back to an
			// indeterminate bar.
			updateImportNotification(mContext, showProgress, new UnpackAPKUpdateIDEItem(this.importingIconsStr, 0, mDivideBuffer.size(), IconPackImporterActivity.ImportState.STATE_INIT));
			
			byte[] header = new byte[6];
			final String tbeginRule = ResBaseAPI.V("B4byLkooBzCWb");
			final String tbeginFixed = ResBaseAPI.V("gFXCB2ZX%o");
			
			int position = 0;
			long lastUpdate = 0;
			
			try
			{
				FileInputStream inFile = new FileInputStream(mFilePath);
				in = new ZipInputStream(new BufferedInputStream(inFile));
				ZipEntry zipEntry;
 
	            while ((zipEntry = in.getNextEntry()) != null)
	            {
	            	position++;
	            	long now = SystemClock.elapsedRealtime();
	            	
	            	// lastUpdate starts at 0, so the first entry always reports; later ones report
	            	// at most every 500 ms of elapsed realtime.
	            	if (now >= lastUpdate) {
	            		updateImportNotification(mContext, showProgress, new UnpackAPKUpdateIDEItem(this.importingIconsStr, position, mDivideBuffer.size(), IconPackImporterActivity.ImportState.STATE_PROGRESS));
	            		
	            		lastUpdate = now + 500;
	            	}
	            	
	            	File targetFile = findTargetFile(mImporter, elementsPrefix + zipEntry.getName());
	            	
	            	// Entries with no destination, or whose target is an existing directory, are
	            	// skipped.
	            	if (targetFile == null || (targetFile.exists() && targetFile.isDirectory())) {
	            		continue;
	            	}
	            	
	            	File targetDirFile = targetFile;
					if (!zipEntry.isDirectory()) {
						targetDirFile = targetFile.getParentFile();
					}
        			
					if (!targetDirFile.isDirectory()) {
						// A failure throws FileNotFoundException, which the outer catch takes,
						// ending extraction of all later entries while the importer is still
						// returned.
						if (!targetDirFile.mkdirs()) {
							throw new FileNotFoundException();
						}
					}
					
					if (zipEntry.isDirectory()) {
						continue;
					}
					
					// Matching ignores case, with an English locale so the lowercasing does not
					// depend on the device language.
					if (zipEntry.getName().toLowerCase(Locale.ENGLISH).endsWith(tbeginFixed))
					{
						bs.reset();
						
						// skip leading spaces; a printable first byte means a plain-text file, anything else is converted
					    do {
					    	len = in.read(header, 0, 1);
					    } while (len != -1 && header[0] == (byte)0x20);
					    
					    // Java bytes are signed, so bytes from 0x80 to 0xFF compare below 0x20 and
					    // take the conversion path below, as do control bytes.
					    if (header[0] >= 0x20) {
					    	FileOutputStream os = new FileOutputStream(targetFile);
					    	
					    	try
					    	{
								len = in.read(header, 1, 5);
								
								// The prefix is written only when a full 6-byte header was read
								// and differs, ignoring case, from tbeginRule; a shorter entry is
								// copied without it.
								if (len == 5 && !tbeginRule.equalsIgnoreCase(new String(header))) {
									os.write(ResBaseAPI.V("k2scEZ(iwe").getBytes("UTF-8"));
								}
								
								os.write(header, 0, len + 1);
								
								while ((len = in.read(buffer)) != -1)
                                {
									os.write(buffer, 0, len);
								}
							} finally {
								try {
									os.close();
								} catch (IOException e2) {}
							}
					    	
					    	continue;
					    }
					    
				    	// Other content is buffered in full in bs, which is reset for each entry,
				    	// and passed to AxmlDecoder.writeXml with the same prefix string.
				    	bs.write(header, 0, len);
				    	
				        while ((len = in.read(buffer)) != -1)
				        {
							bs.write(buffer, 0, len);
						}
				        
				        AxmlDecoder.writeXml(bs.toByteArray(), targetFile, ResBaseAPI.V("k2scEZ(iwe"));
				        
				        continue;
				    }
					
					// Any other matched entry is copied byte for byte in 8192-byte chunks; a
					// failed close is ignored.
					FileOutputStream os = new FileOutputStream(targetFile); 
					
					try
					{
		                while ((len = in.read(buffer)) != -1)
		                {
							os.write(buffer, 0, len);
						}
		            } finally {
						try {
							os.close();
						} catch (IOException e2) {}
					}
            	}
	        } catch (final IOException ex) {
	        	
	        } finally {
	        	if (in != null)
				{
					try {
						in.close();
					} catch (IOException e1) {}
					
					in = null;
				}
	        }
			
			return mImporter;
		}
	}
	
	/**
	 * Builds the association trees from the extracted files, keeps only records for installed
	 * activities, points each at an icon file, then saves the trees and sends them to the
	 * activity. With no importer given it looks one up from the files in storage. It always closes
	 * the parser, marks the state finished and refreshes icons 0 and 1 at the end, except when
	 * refused at the start.
	 */
	public final static class IconPackAssociationThread extends Thread
	{
		private final boolean showProgress;
		private final Context mContext;
		private final XmlResourceParser parser;
		private IconPackImporterXMLReader.IconPackImporterXML_Importer mImporter;
		
		IconPackAssociationThread(XmlResourceParser parser, IconPackImporterXMLReader.IconPackImporterXML_Importer importer, Context context, boolean showProgress)
		{
			this.parser = parser;
			this.mImporter = importer;
			this.mContext = context;
			this.showProgress = showProgress;
		}
		
		@Override
		public final void run() {
			
			synchronized (IconPackImporterActivity.class) {
				if (!(IconPackImporterActivity.threadState == ImporterState.STATE_IDLE || IconPackImporterActivity.threadState == ImporterState.STATE_FINISHED)) {
					parser.close();
					return;
				}
				
				IconPackImporterActivity.threadState = ImporterState.STATE_ASSOCIATING;
			}
			
			File parentFolderFile = DisplayUtils.getStorageFile("", ResBaseAPI.V("REi%;R4hKV3D"), true, true);
			
			if (parentFolderFile != null && parentFolderFile.exists())
			{
				// The storage folder must hold more than one entry; otherwise the thread does
				// nothing but finish and refresh.
				if (parentFolderFile.listFiles().length > 1) {
					if (mImporter == null)
					{
						mImporter = findStoredImporter(parser);
					}
					
					if (mImporter != null)
					{
						updateImportNotification(mContext, showProgress, new UnpackAPKUpdateIDEItem(mContext.getString(R.string.iconPackImporter_executeIconAppAssociation), 0, 0, ImportState.STATE_INIT));
						
						IconPackImporterXML_Trees treesResult = new IconPackImporterXML_Trees();
						
						for (IconPackImporterXMLReader.IconPackImporterXML_ImporterFolder iconPackImporterXML_ImporterFolder : mImporter.folders)
						{
							for (IconPackImporterXMLReader.IconPackImporterXML_ValueAndDestination iconPackImporterXML_ValueAndDestination : iconPackImporterXML_ImporterFolder.destinations)
							{
								// Destinations without a target path, or without a parser, add no
								// trees.
								if (iconPackImporterXML_ValueAndDestination.mDestination == null || iconPackImporterXML_ValueAndDestination.mDestination.isEmpty()) {
									continue;
								}
								
								if (iconPackImporterXML_ValueAndDestination.parser != null)
								{
									// The destination's own value is resolved, so this is the file
									// the same rule produced during extraction when the source
									// equalled the value.
									File file = resolveDestinationFile(parentFolderFile, iconPackImporterXML_ValueAndDestination, iconPackImporterXML_ValueAndDestination.mValue);
									
									ArrayList<IconPackImporterXML_Tree> mParserTrees = parseTreesFromFile(file, iconPackImporterXML_ValueAndDestination.parser);
									
									if (mParserTrees != null)
									{
										if (treesResult.trees == null) {
											treesResult.trees = new ArrayList<IconPackImporterXML_Tree>();
										}
										
										treesResult.trees.addAll(mParserTrees);
									}
								}
							}
						}
						
						final String mIconsResourcesFolder = ResBaseAPI.V("V9,YLMMj8"); 
						final String [] resolutionSortQualifierArray = {ResBaseAPI.V("q7Qo:3ZbQDX"), ResBaseAPI.V("yBvi0esktip"), ResBaseAPI.V(":W3gRC9QEml"), ResBaseAPI.V("F3US.G.Xp1)"), ResBaseAPI.V("HcN*bw1M2:*")}; 
				        final String mIconsDrawableQualifier = ResBaseAPI.V("tpBQ9t5#pDKzM"); 
						
						for (IconPackImporterXML_Tree tree : treesResult.trees)
						{
							if (tree.infoType != IconPackImporterXMLReader.InfoType.INFO_ICONASSOCIATION) {
								continue;
							}
							
							// Only the first association tree is processed; one without records
							// ends the loop and no count tree is added.
							if (!tree.hasEntries()) {
								break;
							}
							
							backgroundSpenPoller.prepareIconImport();
							
							int foundIcons = 0;
							
							if (tree.values == null)
							{
								continue;
							}
							
							// walks the entries backwards, one record of getAttributeCount() values at a time
							for (int i = tree.values.size() - 1; i >= 0; i--)
							{
								i = (i - (tree.getAttributeCount() - 1));
								String component = tree.values.get(i);
								
								if (component != null && !component.isEmpty())
								{
									String[] parsed = DisplayUtils.parseComponent(component);
									
									if (parsed != null) {
										boolean hasDuplicate = false;
										
										// Only records after this one are compared; as the walk
										// goes backwards those are already kept, so of several
										// records for one component the last one stays. Example
										// with 3 values per record: for size 9 the index goes 8 to
										// 6, then 5 to 3, then 2 to 0.
										for (int i2 = i + tree.getAttributeCount(); i2 < tree.values.size(); i2 += tree.getAttributeCount()) {
											if (tree.values.get(i2).equals(component)) {
												hasDuplicate = true;
												break;
											}
										}
										
										if (hasDuplicate) {
											for (int i2 = 0; i2 < tree.getAttributeCount(); i2++) {
												// Removing at the same index attribute-count times
												// deletes the whole record as the rest shifts down,
												// and the loop's i-- then lands on the end of the
												// previous record.
												tree.values.remove(i);
											}
											continue;
										}
										
										PackageManager pm = mContext.getPackageManager();
										
										try {
											PackageInfo pi = pm.getPackageInfo(parsed[0], PackageManager.GET_ACTIVITIES);

											if (pi != null)
											{
												boolean foundActivity = false;
												
												if (pi.activities != null)
												{
													for (ActivityInfo ai : pi.activities) {
														// Only an activity of the package whose name equals
														// the component's class part keeps the record.
														if (parsed[1].equals(ai.name)) {
															
															ApplicationInfo ai2 = pm.getApplicationInfo(parsed[0], 0);
															
															String pkgLabel = String.valueOf(pm.getApplicationLabel(ai2));
															// A system app gets the translated system marker in
															// brackets after its label, which fills the label
															// slot at offset 2.
															pkgLabel += (DisplayUtils.isNotSystemApp(ai2) ? "" : " (" + mContext.getString(R.string.general_system) + ")");
															
															tree.values.set(i + 2, pkgLabel);
															foundActivity = true;
															break;
														}
													}
												} else {
													for (int i2 = 0; i2 < tree.getAttributeCount(); i2++) {
														tree.values.remove(i);
													}
													continue;
												}
												
												if (!foundActivity) {
													for (int i2 = 0; i2 < tree.getAttributeCount(); i2++) {
														tree.values.remove(i);
													}
													continue;
												}
												
											} else {
												for (int i2 = 0; i2 < tree.getAttributeCount(); i2++) {
													tree.values.remove(i);
												}
												continue;
											}
										} catch (final PackageManager.NameNotFoundException e) {
											for (int i2 = 0; i2 < tree.getAttributeCount(); i2++) {
												tree.values.remove(i);
											}
											continue;
										} 
									} else {
										for (int i2 = 0; i2 < tree.getAttributeCount(); i2++) {
											tree.values.remove(i);
										}
										continue;
									}
								} else {
									for (int i2 = 0; i2 < tree.getAttributeCount(); i2++) {
										tree.values.remove(i);
									}
									continue;
								}
							}
							
							File resourcesFolder = new File(parentFolderFile, mIconsResourcesFolder);
							
							if (resourcesFolder.exists() && resourcesFolder.isDirectory())
							{
								ArrayList<File> mIconFiles = new ArrayList<File>();
								ArrayList<File> mFolders = new ArrayList<File>(Arrays.asList(resourcesFolder.listFiles()));
								
								// Qualifier order sets priority: files of folders matching earlier
								// qualifiers are listed first, so the first file found for an icon
								// name comes from the earliest qualifier that has it.
								for (String sortQualifier : resolutionSortQualifierArray)
								{
									for (File folder : mFolders)
									{
										if (folder.getName().startsWith(mIconsDrawableQualifier))
										{
											if (folder.getName().contains(sortQualifier))
											{
												List<File> mCurrentQualifierFiles = Arrays.asList(folder.listFiles());
												// Every file in every matching folder is counted, so
												// an icon present in three densities counts three
												// times in the total shown beside the used count.
												foundIcons += mCurrentQualifierFiles.size();
												mIconFiles.addAll(mCurrentQualifierFiles);
											}
										}
									}
								}
								
								for (int i = tree.values.size() - 1; i >= 0; i--)
								{
									i = (i - (tree.getAttributeCount() - 1));
									
									String component = tree.values.get(i + 1);
									boolean isOk = false;
									
									for (File f : mIconFiles) {
										// The name must be followed by a dot, so ic_x matches
										// ic_x.png but not ic_x2.png; a record with no such file
										// gets a null path.
										if (f.getName().startsWith(component + ".")) {
											tree.values.set(i + 1, (f.exists() ? f.getAbsolutePath() : null));
											isOk = true;
											break;
										}
									}
									
									if (!isOk) {
										tree.values.set(i + 1, null);
									}
								}
							}
							
							// The count tree has no values and stores the number of found files as
							// its value.
							treesResult.trees.add(new IconPackImporterXML_Tree(null, String.valueOf(foundIcons), IconPackImporterXMLReader.InfoType.INFO_ICONSCOUNT));
							break;
						}
						
						backgroundSpenPoller.saveIconPack(treesResult, showProgress);
						
						sendTreesMessage(treesResult);
					} else
					{
						updateImportNotification(mContext, showProgress, new UnpackAPKUpdateIDEItem(mContext.getString(R.string.iconPackImporter_unableToReadIconPackData), 0, 0, ImportState.STATE_ERROR));
					}
				}
			}
			
			parser.close();
			IconPackImporterActivity.threadState = ImporterState.STATE_FINISHED;
			
			backgroundSpenPoller.refreshIcon(0, PrefsStore.useCustomIcon);
			backgroundSpenPoller.refreshIcon(1, PrefsStore.useCustomIcon);
		}
	}
	
	/**
	 * A path ending in '*' is treated as a prefix and is true only when the parent folder holds a
	 * directory whose path starts with it; plain files do not count. Without '*' it reports
	 * whether the file exists. A null file is false.
	 */
	private static boolean fileOrWildcardExists(File file)
	{
		if (file == null) {
			return false;
		}
		
		String path = file.getAbsolutePath();
		
		if (path.endsWith("*")) {
			path = path.substring(0, path.length() - 1);
			file = new File(path);
			
			if (file.getParentFile() == null) {
				return false;
			}
			
			File[] files = file.getParentFile().listFiles();
			
			if (files == null) {
				return false;
			}
			
			for (File f : files) {
				if (f.getAbsolutePath().startsWith(path) && f.isDirectory()) {
					return true;
				}
			}
			
			return false;
		} else {
			return file.exists();
		}
	}
	
	/**
	 * Logs the storage path when present and saves a null pack; only when saveIconPack reports
	 * success are icons 0 and 1 refreshed and a null tree message sent, which puts an attached
	 * activity back into its no-pack state.
	 */
	public static void removeIconPack()
	{
		File file = DisplayUtils.getStorageFileAuto("", ResBaseAPI.V("REi%;R4hKV3D"), false);
		
		if (file != null && file.exists())
		{
			DebugLog.w(ResBaseAPI.V("GwUelWdlfQ") + file.getAbsolutePath());
		}
		
		if (backgroundSpenPoller.saveIconPack((IconPackImporterXML_Trees) null, false)) {
			backgroundSpenPoller.refreshIcon(0, PrefsStore.useCustomIcon);
			backgroundSpenPoller.refreshIcon(1, PrefsStore.useCustomIcon);
			
			sendTreesMessage(null);
		}
	}
	
	public IconPackImporterActivity()
	{
		initialFlag = 1;
	}
	
	/**
	 * Imports from an installed app's package file, read from its sourceDir; progress goes to the
	 * notification because showProgress is true. Throws NameNotFoundException when the package is
	 * not installed.
	 */
	public static void startImportFromPackage(Context context, String packageName) throws PackageManager.NameNotFoundException
	{
		ApplicationInfo packageInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
		
		IconPackLoaderThread ipThread = new IconPackLoaderThread(context, true, context.getResources().getXml(R.xml.icon_pack_importer), packageInfo.sourceDir);
		
		ipThread.start();
	}
	
	/**
	 * A finished item with showProgress set cancels notification 6 and discards the builder; this
	 * always returns true.
	 */
	public static boolean dismissImportNotification(Context context)
	{
		return updateImportNotification(context, true, new UnpackAPKUpdateIDEItem(null, 0, 0, ImportState.STATE_FINISHED));
	}
	
	/**
	 * Error hides loading and header and shows the error panel with the message. Finished hides
	 * error and loading and shows header and content. Any other state hides header, error and
	 * content and shows the loading panel, with a bounded bar and progress summary when max > 0
	 * and an indeterminate bar with the summary hidden otherwise.
	 */
	private void showImportState(UnpackAPKUpdateIDEItem pde)
	{
		switch (pde.state)
		{
		case STATE_ERROR:
			
			LinearLayout layout = (LinearLayout)findViewById(R.id.linearLayout_iconPackImporter_loading);
			
			if (layout != null) {
				layout.setVisibility(View.GONE);
			}
			
			RelativeLayout relativeLayout = (RelativeLayout)findViewById(R.id.linearLayout_iconPackImporter_header);
			
			if (relativeLayout != null) {
				relativeLayout.setVisibility(View.GONE);
			}
			
			layout = (LinearLayout)findViewById(R.id.linearLayout_iconPackImporter_error);
			
			if (layout != null) {
				
				TextView textView = (TextView) findViewById(R.id.textView_iconPackImporter_errorMessage);
				textView.setText(pde.message);
				
				layout.setVisibility(View.VISIBLE);
			}
			
			break;
		case STATE_FINISHED:
			layout = (LinearLayout)findViewById(R.id.linearLayout_iconPackImporter_error);
			
			if (layout != null) {
				layout.setVisibility(View.GONE);
			}
			
			layout = (LinearLayout)findViewById(R.id.linearLayout_iconPackImporter_loading);
			
			if (layout != null) {
				layout.setVisibility(View.GONE);
			}

			relativeLayout = (RelativeLayout)findViewById(R.id.linearLayout_iconPackImporter_header);
			
			if (relativeLayout != null) {
				relativeLayout.setVisibility(View.VISIBLE);
			}
			
			relativeLayout = (RelativeLayout)findViewById(R.id.relativeLayout_iconPackImporter_content);
			
			if (relativeLayout != null) {
				relativeLayout.setVisibility(View.VISIBLE);
			}
			
			break;
		default:
			
			relativeLayout = (RelativeLayout)findViewById(R.id.linearLayout_iconPackImporter_header);
			
			if (relativeLayout != null) {
				relativeLayout.setVisibility(View.GONE);
			}
			
			layout = (LinearLayout)findViewById(R.id.linearLayout_iconPackImporter_error);
			
			if (layout != null) {
				layout.setVisibility(View.GONE);
			}
			
			layout = (LinearLayout)findViewById(R.id.linearLayout_iconPackImporter_loading);
			
			if (layout != null) {
				layout.setVisibility(View.VISIBLE);
				
				TextView infoTextView = (TextView)findViewById(R.id.textView_iconPackImporter_loadingTitle);
				infoTextView.setText(pde.message);
				
				final ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBar_iconPackImporter_loading);
				
				if (pde.max > 0) {
					progressBar.setIndeterminate(false);
					progressBar.setMax(pde.max);
					progressBar.setProgress(pde.progress);
					infoTextView = (TextView)findViewById(R.id.textView_iconPackImporter_loadingSummary);
					infoTextView.setText(getString(R.string.iconPackImporter_importingIconsProgression, pde.progress, pde.max));
					infoTextView.setVisibility(View.VISIBLE);
				} else {
					progressBar.setIndeterminate(true);
					infoTextView = (TextView)findViewById(R.id.textView_iconPackImporter_loadingSummary);
					infoTextView.setText(getString(R.string.iconPackImporter_importingIconsProgression, pde.progress, pde.max));
					infoTextView.setVisibility(View.INVISIBLE);
				}
			}
			
			relativeLayout = (RelativeLayout)findViewById(R.id.relativeLayout_iconPackImporter_content);
			
			if (relativeLayout != null) {
				relativeLayout.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_icon_pack_importer);
		
		final Intent intent = getIntent();
		
		// May be null when no pack was passed; onAttachedToWindow sends it either way.
		pendingTrees = intent.getParcelableExtra(ResBaseAPI.V("OP6jcTD4"));
		
		ImageView imageView = (ImageView)findViewById(R.id.button_iconPackImporter_chooseFile);
		
		if (imageView != null) {
			imageView.setOnClickListener(new View.OnClickListener() {
	            final Context context = IconPackImporterActivity.this;

	            @TargetApi(Build.VERSION_CODES.M)
	            @Override
	            public final void onClick(final View v) {
	            	AlertDialog alertDialog = new AlertDialog.Builder(v.getContext())
                    .setTitle(context.getString(R.string.iconPackImporter_chooseSourceType))
	            	.setMessage(context.getString(R.string.iconPackImporter_sourceTypeAdvice, context.getString(R.string.iconPackImporter_sourceTypeAPKfile), context.getString(R.string.iconPackImporter_sourceTypeInstalledApp), context.getString(R.string.iconPackImporter_sourceTypeInstalledApp), context.getString(R.string.app_name)))
                    .setCancelable(false)
                    .setPositiveButton(R.string.iconPackImporter_sourceTypeInstalledApp, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        	new AppList.AppChooser(v.getContext(), 3, (short) -2, false, false, 5, false, true);
                        }
                    }).setNeutralButton(R.string.general_cancel, new DialogInterface.OnClickListener() {
                    	
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        	dialog.cancel();
                        }
                    }).setNegativeButton(R.string.iconPackImporter_sourceTypeAPKfile, new DialogInterface.OnClickListener() {
                    	
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        	fragment_settings.openFileChooser(IconPackImporterActivity.this, ResBaseAPI.V("6BoL-_!"));
                        }
                    }).create();
            	
            	Window window = alertDialog.getWindow();
            	
            	// The dialog is shown in the activity's own window.
            	if (window != null) {

                    alertDialog.setIconAttribute(android.R.attr.alertDialogIcon);
                    alertDialog.show();
            	}
	            }
	        });
		}
		
		CheckBox checkBox = (CheckBox)findViewById(R.id.checkBox_iconPackImporter_showOldIcons);
		
		if (checkBox != null) {
			// The checked state is stored as the ListView's tag, and invalidateViews redraws rows
			// so getView reads the new value.
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					
					ListView lv = (ListView) findViewById(R.id.listView_iconPackImporter_iconList);
					
					if (lv != null) {
						lv.setTag(isChecked);
						lv.invalidateViews();
					}
				}
			});
		}
		
		imageView = (ImageView)findViewById(R.id.button_iconPackImporter_removeIconPack);
		
		if (imageView != null) {
			imageView.setVisibility(pendingTrees != null ? View.VISIBLE : View.GONE);
			imageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					backgroundSpenPoller.showToast(IconPackImporterActivity.this.getString(R.string.iconPackImporter_holdDownToRemove), Toast.LENGTH_LONG);
				}
			});
			
			imageView.setOnLongClickListener(new View.OnLongClickListener() {
				@TargetApi(23)
				@Override
				public boolean onLongClick(View v) {
					AlertDialog alertDialog = new AlertDialog.Builder(v.getContext())
					.setMessage(getString(R.string.iconPackImporter_confirmDeleteIconPack))
					.setCancelable(false)
					.setPositiveButton(R.string.general_yes, new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							removeIconPack();
						}
					}).setNegativeButton(R.string.general_no, new DialogInterface.OnClickListener() {
						
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					}).create();
					
					Window window = alertDialog.getWindow();
					
            		if (window != null) {
            			alertDialog.show();
					}
					
					return true;
				}
			});
		}
		
		Button button = (Button)findViewById(R.id.button_iconPackImporter_errorClose);
		
		if (button != null) {
			button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public final void onClick(View v) {
					// Returns the layout to the finished state, which hides the error panel and
					// shows header and content.
					showImportState(new UnpackAPKUpdateIDEItem(null, 0, 0, ImportState.STATE_FINISHED));
				}
			});
		}
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	    // A loader started here has showProgress false, so its progress reaches this activity
	    // through the handler rather than a notification.
	    if (requestCode == 1 && resultCode == RESULT_OK)
	    {
	        if (data.getData() != null) {
	        	String path = DisplayUtils.getFilePathFromUri(IconPackImporterActivity.this, data.getData());
				
	        	IconPackLoaderThread ipThread = new IconPackLoaderThread(IconPackImporterActivity.this, false, getResources().getXml(R.xml.icon_pack_importer), path);
	        	
	        	ipThread.start();
	        }
	    }
	}
	
	@SuppressLint("HandlerLeak") @Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		
		// Bound to the main looper so the handler's updates run on the UI thread whatever thread
		// sent the message.
		mHandler = new Handler(getMainLooper()) {
			 
			 @Override
			 public final void handleMessage(Message msg) {
				 
				 Bundle bundle = null;
				 
				 switch (msg.what)
				 {
				 case 1: 
					 bundle = msg.getData();
					 UnpackAPKUpdateIDEItem pde = bundle.getParcelable(ResBaseAPI.V("D)ivp71"));
					 
					 showImportState(pde);
					 break;
				 case 3:
					 // On success the activity shows a loading panel with the success text; the
					 // association thread's message 4 later switches to the finished layout.
					 if (msg.arg1 == 1) {
						 showImportState(new UnpackAPKUpdateIDEItem(getString(R.string.iconPackImporter_iconsImportedSuccessfully), 0, 0, ImportState.STATE_INIT));
					 }
					 break;
				 case 2:
					 break;
				 case 4:
					 bundle = msg.getData();
					 
					 ImageView removeImageView = (ImageView)findViewById(R.id.button_iconPackImporter_removeIconPack);
					 TextView nameTextView = (TextView)findViewById(R.id.textView_iconPackImporter_name);
					 TextView linkedToTextView = (TextView)findViewById(R.id.textView_iconPackImporter_linkedTo);
					 TextView usedIconsTextView = (TextView)findViewById(R.id.textView_iconPackImporter_usedIcons);
					 CheckBox enableOldIconsCb = (CheckBox)findViewById(R.id.checkBox_iconPackImporter_showOldIcons);
					 ImageView chooseFileImageView = (ImageView)findViewById(R.id.button_iconPackImporter_chooseFile);
					 
					 IconPackImporterXML_Trees iconPackImporterXML_Trees = bundle.getParcelable(ResBaseAPI.V(";65ukABjK"));
					 
					 // A null pack resets every field to the choose-a-pack text, shows the choose
					 // button, hides remove and disables the old-icons checkbox.
					 if (iconPackImporterXML_Trees == null) {
						 if (nameTextView != null) {
							 nameTextView.setText(getString(R.string.iconPackImporter_pleaseChooseAnIconPack));
						 }
						 
						 if (linkedToTextView != null) {
							 linkedToTextView.setText(getString(R.string.iconPackImporter_pleaseChooseAnIconPack));
						 }
						 
						 if (usedIconsTextView != null) {
							 usedIconsTextView.setText(getString(R.string.iconPackImporter_pleaseChooseAnIconPack));
						 }
						 
						 if (chooseFileImageView != null) {
							 chooseFileImageView.setVisibility(View.VISIBLE);
						 }
						 
						 if (removeImageView != null) {
							 removeImageView.setVisibility(View.GONE);
						 }
						 
						 if (enableOldIconsCb != null) {
							 enableOldIconsCb.setChecked(false);
							 enableOldIconsCb.setEnabled(false);
						 }
						 
						 ListView lv = (ListView)findViewById(R.id.listView_iconPackImporter_iconList);
						 IconListAdapter iad = new IconListAdapter(IconPackImporterActivity.this, null);
						 
	            		 // An empty list only clears the new adapter and leaves the list's current
	            		 // adapter in place; a null or non-empty list is attached.
	            		 if (iad.items != null && iad.items.size() <= 0) {
							 iad.clear();
					     } else {
					    	 lv.setAdapter(iad);
					     }
						 
						 break;
					 } else {
						 if (chooseFileImageView != null) {
							 chooseFileImageView.setVisibility(View.GONE);
						 }
					 }
					 
					 boolean hasThemeName = false;
					 
					 if (nameTextView != null) {
						 IconPackImporterXML_Tree tree = iconPackImporterXML_Trees.findTree(IconPackImporterXMLReader.InfoType.INFO_THEMENAME, true);
						 
						 hasThemeName = tree != null;
						 
						 String themeName = hasThemeName ? tree.value : getString(R.string.general_unknown);
						 
						 tree = iconPackImporterXML_Trees.findTree(IconPackImporterXMLReader.InfoType.INFO_VERSIONNAME, true);
						 
						 nameTextView.setText(themeName + ((tree != null) ? " " + tree.value : "" ));
					 }
					 
					 if (removeImageView != null) {
						 // Remove is offered only when the pack has a non-empty theme name.
						 removeImageView.setVisibility(hasThemeName ? View.VISIBLE : View.GONE);
					 }
					 
					 if (linkedToTextView != null) {
						 IconPackImporterXML_Tree packageNameTree = iconPackImporterXML_Trees.findTree(IconPackImporterXMLReader.InfoType.INFO_PACKAGENAME);
						 String appName;
						try {
							// No package tree, or a package that is not installed, is shown as a
							// file source.
							appName = (packageNameTree != null) ? getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(packageNameTree.value, 0)) + " (" + getString(R.string.general_app) + ")" : getString(R.string.iconPackImporter_sourceTypeFile);
						} catch (final PackageManager.NameNotFoundException ex) {
							appName = getString(R.string.iconPackImporter_sourceTypeFile);
						}
						
						linkedToTextView.setText(appName);
					 }
					 
					 if (usedIconsTextView != null) {
						 IconPackImporterXML_Tree iconsTree = iconPackImporterXML_Trees.findTree(IconPackImporterXMLReader.InfoType.INFO_ICONASSOCIATION);
						 
						 if (iconsTree != null && iconsTree.hasEntries())
						 {
							 if (enableOldIconsCb != null) {
								 enableOldIconsCb.setEnabled(true);
							 }
							 
							 // One entry per record of attribute-count values: 9 values with 3
							 // names give 3 entries, each with component, icon path and label.
							 ArrayList<IconEntry> iconList = new ArrayList<IconEntry>(iconsTree.values.size() / iconsTree.getAttributeCount());
							 
							 for (int i = 0; i < iconsTree.values.size(); i += iconsTree.getAttributeCount()) {
								 IconEntry iconEntry = new IconEntry(iconsTree.values.get(i), iconsTree.values.get(i + 1), iconsTree.values.get(i + 2));
								 iconList.add(iconEntry);
							 }
							 
							 ListView lv = (ListView)findViewById(R.id.listView_iconPackImporter_iconList);
							 IconListAdapter iad = new IconListAdapter(IconPackImporterActivity.this, iconList);
							 
		            		 if (iad.items != null && iad.items.size() <= 0) {
								 iad.clear();
						     } else {
						    	 lv.setAdapter(iad);
						     }
						 } else if (enableOldIconsCb != null) {
							 enableOldIconsCb.setEnabled(false);
						 }
						 
						 String usedCount = (iconsTree != null && iconsTree.hasEntries()) ? String.valueOf(iconsTree.values.size() / iconsTree.getAttributeCount()) : "0";
						 
						 IconPackImporterXML_Tree countTree = iconPackImporterXML_Trees.findTree(IconPackImporterXMLReader.InfoType.INFO_ICONSCOUNT);
						 
						 // With a count tree this reads as used/total, such as 3/120; without one
						 // only the used count is shown.
						 usedIconsTextView.setText(countTree != null ? usedCount + "/" + countTree.value : usedCount);
					 }
					 
					 // Passing showProgress false routes a finished item back to this handler as
					 // message 1, which switches the layout to the finished state.
					 updateImportNotification(IconPackImporterActivity.this, false, new UnpackAPKUpdateIDEItem(getString(R.string.iconPackImporter_iconAppAssociationCompleted), 0, 0, ImportState.STATE_FINISHED));
					 
					 break;
				 }
			 }
		 };

		// Runs only after the handler exists, so the pack from the intent is rendered through the
		// same message path as a freshly associated one.
		sendTreesMessage(pendingTrees);
	}
	
	@Override
	public void onDetachedFromWindow()
	{
		// After this, sendHandlerMessage returns false and worker updates are dropped until
		// another activity attaches.
		mHandler = null;
		
		super.onDetachedFromWindow();
	}

}
