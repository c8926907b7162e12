/*
 * Resolves Marvel character names from bundled asset lists and builds bare character objects; the
 * enum's single instance shares one Gson.
 */
package com.jalnotor.acr.android.api;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Locale;

public enum MarvelApiHelper
{
    INSTANCE;

    Gson gson = new Gson();

    /**
     * Only sets the name; id, description and thumbnail keep their defaults, and null comes back
     * only if construction throws.
     */
    public MarvelCharacter loadMarvelCharacter(Context context, String characterName)
    {
        MarvelCharacter character = null;

        try
        {
            character = new MarvelCharacter(characterName);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return character;
    }

    /**
     * Returns the first listed name whose text appears inside the lowercased query, or null when
     * nothing matches or any step throws, such as for an empty name or a missing asset.
     */
    public String SearchMarvelCharacterFromName(Context context, String characterName)
    {
        String foundCharacterName = null;

        try
        {
            String searchedCharacterName = characterName.toLowerCase(Locale.US);
            // Picks the asset by first letter: "thor annual" opens data/marvel/t.json, so only
            // names in that letter's list can be found.
            String firstLetter = searchedCharacterName.substring(0, 1).toLowerCase(Locale.US);

            InputStream is = null;

            is = context.getAssets().open("data/marvel/" + firstLetter + ".json");

            // The names are UTF-8 text, read as characters rather than one byte at a time.
            InputStreamReader reader = new InputStreamReader(is, "UTF-8");
            StringBuilder sb = new StringBuilder();
            int ch;
            while ((ch = reader.read()) != -1)
            {
                sb.append((char) ch);
            }

            String data = sb.toString();

            is.close();

            Type arrayType = new TypeToken<List<String>>(){}.getType();
            List<String> listCharactersName = gson.fromJson(data, arrayType);

            for (String name : listCharactersName)
            {
                // Matching is case-sensitive against the lowercased query, so only lowercase
                // entries in the list can match.
                if (searchedCharacterName.contains(name))
                {
                    foundCharacterName = name;

                    Log.d("ACR", "Marvel character found: " + name);

                    break;
                }
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return foundCharacterName;
    }
}
