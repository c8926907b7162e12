/*
 * Keeps one in-memory map from comic name to metadata, loaded once from a JSON file at the
 * external storage root and rewritten in full after every change. Metadata arrives either as
 * ComicBookInfo JSON wrapped in its versioned container or as ComicInfo XML; both paths default an
 * empty title to the key, replace any entry under that key and then save. Because the bean is a
 * singleton, every caller shares the same map, and lookups see changes made by any parse-and-save
 * call.
 */
package com.jalnotor.acr.android.api.ComicBookInfo;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.jalnotor.acr.android.models.Comic;
import com.jalnotor.acr.android.tools.FileUtils;
import com.jalnotor.acr.android.tools.Strings;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

@EBean(scope = EBean.Scope.Singleton)
public class MetadataHelper
{
    @RootContext
    Context context;

    private static final String FILE_NAME = "metadata.json";

    /**
     * Keyed by the comic's name; the save methods take the key as given and getMetadataForComic
     * looks up comic.name, so the two must agree.
     */
    private Map<String, ComicBookInfo> mapMetadata = new HashMap<>();

    /**
     * Runs once after injection, before the bean is used. If reading or parsing throws, the map
     * keeps its empty initial value, so the app starts with no metadata rather than failing.
     */
    @AfterInject
    void afterInject()
    {
        File doc = new File(getFilePath());

        if (doc.exists())
        {
            try
            {
                String jsonMetadata = FileUtils.readFile(doc);

                Gson gson = new Gson();

                Type type = new TypeToken<Map<String, ComicBookInfo>>()
                {
                }.getType();

                mapMetadata = gson.fromJson(jsonMetadata, type);

                // An empty file holds no metadata
                if (mapMetadata == null)
                {
                    mapMetadata = new HashMap<>();
                }

                Log.d("ACR", "Metadata loaded");
            }
            catch (Exception e)
            {
                e.printStackTrace();

                Log.d("ACR", "Error when loading metadata: " + e.getMessage());

                // Keeps the unreadable file aside, so the next save does not write over it
                doc.renameTo(new File(getFilePath() + ".bak"));
            }
        }
    }

    /**
     * Returns null when no entry exists for the comic's name.
     */
    public ComicBookInfo getMetadataForComic(Comic comic)
    {
        return mapMetadata.get(comic.name);
    }

    /**
     * Returns null and saves nothing when the JSON is malformed or lacks the versioned key; null
     * or empty JSON instead stores a blank record whose title is the key.
     */
    public ComicBookInfo parseAndSaveMetadata(String key, String jsonMetadata)
    {
        ComicBookInfo metadata = parseMetadata(jsonMetadata);

        if (metadata != null && Strings.isNullOrEmpty(metadata.title))
        {
            // For example, key "Saga 01" with no title in the data stores a record titled "Saga
            // 01".
            metadata.title = key;
        }

        if (metadata != null)
        {
            if (mapMetadata.containsKey(key))
            {
                mapMetadata.remove(key);
            }

            mapMetadata.put(key, metadata);
            saveMetadata();
        }

        return metadata;
    }

    /**
     * Unlike the JSON path, parsing never yields null here, so a record is always stored and
     * saved, even one left blank or partly filled because the XML was empty or failed to parse.
     */
    public ComicBookInfo parseAndSaveMetadataForRack(String key, String xml)
    {
        ComicBookInfo metadata = parseMetadataForRack(xml);

        if (metadata != null && Strings.isNullOrEmpty(metadata.title))
        {
            metadata.title = key;
        }

        if (metadata != null)
        {
            if (mapMetadata.containsKey(key))
            {
                mapMetadata.remove(key);
            }

            mapMetadata.put(key, metadata);
            saveMetadata();
        }

        return metadata;
    }

    /**
     * Moves an entry from oldKey to key, so a renamed comic is not listed under both names; when
     * the two keys are equal the entry is simply replaced. Saves at once.
     */
    public void saveComicMetadata(String oldKey, String key, ComicBookInfo metadata)
    {
        if (mapMetadata.containsKey(oldKey))
        {
            mapMetadata.remove(oldKey);
        }

        mapMetadata.put(key, metadata);
        saveMetadata();
    }

    /**
     * Serializes the whole map and overwrites the file, so each call rewrites every comic's
     * metadata. Errors are only printed, leaving the in-memory map ahead of the file.
     */
    private void saveMetadata()
    {
        try
        {
            Gson gson = new Gson();

            String jsonMetadata = gson.toJson(mapMetadata);

            // Write in file
            File file = new File(getFilePath());

            // if file doesnt exists, then create it
            if (!file.exists())
            {
                // If creation returns false, nothing is written and the changes stay in memory
                // only until a later save succeeds.
                boolean hasBeenCreated = file.createNewFile();

                if (hasBeenCreated)
                {
                    FileOutputStream fos = new FileOutputStream(file);

                    // Write in file
                    fos.write(jsonMetadata.getBytes());
                    fos.close();

                    Log.d("ACR", "Metadata saved");
                }
                else
                {
                    Log.d("ACR", "Can't create metadata file");
                }

            }
            else
            {
                FileOutputStream fos = new FileOutputStream(file);

                // Write in file
                fos.write(jsonMetadata.getBytes());
                fos.close();

                Log.d("ACR", "Metadata saved");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Null or empty JSON gives a blank record rather than null, while malformed JSON gives null;
     * only JsonSyntaxException is caught here.
     */
    private ComicBookInfo parseMetadata(String jsonMetadata)
    {
        ComicBookInfo metadata = null;

        if (Strings.isNullOrEmpty(jsonMetadata))
        {
            metadata = new ComicBookInfo();
        }
        else
        {
            try
            {
                Gson gson = new Gson();
                ComicBookInfoContainer comicBookInfoContainer = gson.fromJson(jsonMetadata, ComicBookInfoContainer.class);

                // Null when the JSON has no "ComicBookInfo/1.0" key, which makes the caller skip
                // saving.
                metadata = comicBookInfoContainer.comicBookInfo;
            }
            catch (JsonSyntaxException e)
            {
                e.printStackTrace();
            }
        }

        return metadata;
    }

    /**
     * Reads the direct children of the first ComicInfo element; fields set before a parse error
     * are kept, and everything else stays at its default.
     */
    private ComicBookInfo parseMetadataForRack(String xml)
    {
        ComicBookInfo comicBookInfo = new ComicBookInfo();

        if (!Strings.isNullOrEmpty(xml))
        {
            try
            {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // Do not expand entities coming from the archive's XML, and refuse any DTD
                dbf.setExpandEntityReferences(false);
                try
                {
                    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                }
                catch (ParserConfigurationException e)
                {
                    // Android's own parser has no such feature, and fetches no external entity
                }
                DocumentBuilder db = dbf.newDocumentBuilder();
                InputSource is = new InputSource();
                is.setCharacterStream(new StringReader(xml));

                Document xmlDoc = db.parse(is);

                NodeList nodeListComicInfo = xmlDoc.getElementsByTagName("ComicInfo");

                if (nodeListComicInfo != null)
                {
                    Node comicInfoNode = nodeListComicInfo.item(0);

                    String tags = "";

                    for (int i = 0; i < comicInfoNode.getChildNodes().getLength(); i++)
                    {
                        Node node = comicInfoNode.getChildNodes().item(i);

                        // Element names are compared exactly, so a lowercase "series" child is
                        // ignored; Penciller is stored under the Artist role.
                        if (node.getNodeName().equals("Series"))
                        {
                            comicBookInfo.series = node.getTextContent();
                        }
                        else if (node.getNodeName().equals("Publisher"))
                        {
                            comicBookInfo.publisher = node.getTextContent();
                        }
                        else if (node.getNodeName().equals("Writer"))
                        {
                            ComicBookInfo.ComicCredit comicCredit = new ComicBookInfo.ComicCredit();
                            comicCredit.person = node.getTextContent();
                            comicCredit.role = ComicBookInfo.AUTHOR_ROLES.Writer;

                            comicBookInfo.getCredits().add(comicCredit);
                        }
                        else if (node.getNodeName().equals("Penciller"))
                        {
                            ComicBookInfo.ComicCredit comicCredit = new ComicBookInfo.ComicCredit();
                            comicCredit.person = node.getTextContent();
                            comicCredit.role = ComicBookInfo.AUTHOR_ROLES.Artist;

                            comicBookInfo.getCredits().add(comicCredit);
                        }
                        else if (node.getNodeName().equals("Year"))
                        {
                            comicBookInfo.publicationYear = node.getTextContent();
                        }
                        else if (node.getNodeName().equals("Month"))
                        {
                            comicBookInfo.publicationMonth = node.getTextContent();
                        }
                        else if (node.getNodeName().equals("Characters"))
                        {
                            // Characters, Teams and Locations all append to one tag string, each
                            // followed by a comma.
                            tags += node.getTextContent() + ",";
                        }
                        else if (node.getNodeName().equals("Teams"))
                        {
                            tags += node.getTextContent() + ",";
                        }
                        else if (node.getNodeName().equals("Locations"))
                        {
                            tags += node.getTextContent() + ",";
                        }
                    }

                    // Split drops the trailing empty piece: "Batman, Robin,Gotham," gives
                    // "Batman", " Robin" and "Gotham", with the inner space kept.
                    String[] taglist = tags.split(",");

                    comicBookInfo.tags = taglist;
                }

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return comicBookInfo;
    }


    /**
     * Builds the path at the root of external storage, as <root>/metadata.json; loading, the
     * backup rename and saving all use it.
     */
    private String getFilePath()
    {
        String sdCardRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
        String filePath = sdCardRoot + File.separator + FILE_NAME;

        return filePath;
    }
}
