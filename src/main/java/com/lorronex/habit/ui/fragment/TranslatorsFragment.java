/*
 * Lists the app's translators, read from a bundled XML resource, in a two-line list.
 * onActivityCreated sets up the action bar and adapter, then starts loader 0, whose background
 * parse turns each element inside the Translators root into a ShareContent holding a label, link
 * and picture. The loader caches its last array and redelivers it on restart instead of reparsing
 * unless content changed. Finished results reach the adapter through showTranslators, and a loader
 * reset empties the adapter.
 */
package com.lorronex.habit.ui.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorronex.habit.R;
import com.lorronex.habit.model.ShareContent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TranslatorsFragment extends ListFragment implements LoaderManager.LoaderCallbacks<ShareContent[]> {

    private TranslatorsAdapter adapter;

    public void showTranslators(Loader<ShareContent[]> loader, ShareContent[] data) {
        adapter.setTranslators(data);

        // Switches the ListFragment from its progress indicator to the list once data has arrived.
        setListShown(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ActionBar ab = ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar();
        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        ab.setDisplayShowTitleEnabled(true);
        ab.setTitle(R.string.title_translators);

        adapter = new TranslatorsAdapter(getActivity());
        setListAdapter(adapter);

        // initLoader reuses an existing loader 0 after recreation, so a cached result is delivered
        // without parsing again.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<ShareContent[]> onCreateLoader(int id, Bundle args) {
        return new TranslatorsLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<ShareContent[]> loader, ShareContent[] data) {
        showTranslators(loader, data);
    }

    @Override
    public void onLoaderReset(Loader<ShareContent[]> loader) {
        adapter.setTranslators(null);
    }

    private static final class TranslatorsLoader extends AsyncTaskLoader<ShareContent[]> {

        /**
         * Last delivered array, kept so onStartLoading can redeliver it; cleared in onReset.
         */
        private ShareContent[] translators;

        private TranslatorsLoader(Context context) {
            super(context);
        }

        /**
         * Skips text, comments and other events up to the next start tag, then requires its name
         * to equal tag; reaching the end of the document first throws.
         */
        private static final void expectStartTag(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
            int type;
            do {
                type = parser.next();
            } while (type != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT);
            if (type != XmlPullParser.START_TAG) {
                throw new XmlPullParserException("No start tag found");
            } else if (!parser.getName().equals(tag)) {
                throw new XmlPullParserException("Unexpected start tag: found " + parser.getName() + ", expected " + tag);
            }
        }

        /**
         * Reached through deliverResult; a result arriving after reset is dropped, and one
         * arriving while stopped is cached but not passed on until the next start.
         */
        public void setResult(ShareContent[] data) {
            Log.v(null, "deliverResult()");

            if (isReset()) {
                // The loader has been reset; the result is not needed.
                return;
            }

            translators = data;

            if (isStarted()) {
                super.deliverResult(data);
            }
        }

        @Override
        public ShareContent[] loadInBackground() {
            return parseTranslators();
        }

        @Override
        public void deliverResult(ShareContent[] data) {
            setResult(data);
        }

        /**
         * Any exception while parsing ends the loop and returns the entries gathered so far,
         * possibly an empty array; the parser is closed either way.
         */
        public ShareContent[] parseTranslators() {
            Log.v(null, "loadInBackground()");

            List<ShareContent> translators = new ArrayList<ShareContent>();
            XmlResourceParser parser = null;

            try {
                final Context context = getContext();
                final Resources resources = context.getResources();
                parser = resources.getXml(R.xml.translators);
                AttributeSet attrs = Xml.asAttributeSet(parser);
                TypedArray typedArray;

                expectStartTag(parser, "Translators");
                // Depth of the root element; the loop runs until the END_TAG back at this depth,
                // which is the root's closing tag. With the root at depth 1 and children at depth
                // 2, a child's END_TAG at depth 2 keeps the loop going, while the root's END_TAG
                // at depth 1 stops it.
                final int depth = parser.getDepth();
                int type;
                while (((type = parser.next()) != XmlPullParser.END_TAG ||
                        parser.getDepth() > depth) && type != XmlPullParser.END_DOCUMENT) {
                    // Every start tag below the root, at any nesting level, yields one entry;
                    // attrs reads the current tag's attributes through the Translator styleable.
                    if (type == XmlPullParser.START_TAG) {
                        typedArray = context.obtainStyledAttributes(attrs, R.styleable.Translator);

                        ShareContent translator = new ShareContent();
                        translator.text = typedArray.getString(R.styleable.Translator_translatorLabel);
                        translator.link = typedArray.getString(R.styleable.Translator_translatorLink);
                        translator.imageUrl = typedArray.getString(R.styleable.Translator_translatorPicture);

                        // Recycled before the next iteration because each obtainStyledAttributes
                        // call hands out a pooled TypedArray.
                        typedArray.recycle();

                        translators.add(translator);
                    }
                }
            } catch (Exception ex) {

            } finally {
                if (parser != null) {
                    parser.close();
                }
            }

            return translators.toArray(new ShareContent[translators.size()]);
        }

        /**
         * Handles a request to completely reset the Loader.
         */
        @Override
        protected void onReset() {
            Log.v(null, "onReset()");

            // Ensure the loader is stopped
            onStopLoading();

            // Dropping the cache makes the next start parse again.
            if (translators != null) {
                translators = null;
            }

        }

        /**
         * Handles a request to start the Loader.
         */
        @Override
        protected void onStartLoading() {
            Log.v(null, "onStartLoading()");
            if (translators != null) {
                // If we currently have a result available, deliver it
                // immediately.
                setResult(translators);
            }

            // With nothing cached, or after a content change, a fresh background parse is forced;
            // otherwise the redelivered cache is the only result.
            if (takeContentChanged() || translators == null) {
                // If the data has changed since the last time it was loaded
                // or is not currently available, start a load.
                forceLoad();
            }
        }

        /**
         * Handles a request to stop the Loader.
         */
        @Override
        protected void onStopLoading() {
            Log.v(null, "onStopLoading()");
            // Attempt to cancel the current load task if possible.
            cancelLoad();
        }


    }

    private static class TranslatorsAdapter extends BaseAdapter {

        private final LayoutInflater inflater;
        private ShareContent[] translators;

        private TranslatorsAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        private void setTranslators(ShareContent[] translators) {
            this.translators = translators;
            notifyDataSetChanged();
        }

        public ShareContent getTranslator(int position) {
            // No null check: called only for positions below getCount, which is zero while
            // translators is null.
            return translators[position];
        }

        @Override
        public int getCount() {
            return translators == null ? 0 : translators.length;
        }

        @Override
        public Object getItem(int position) {
            return getTranslator(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                // Inflated without attaching, as the ListView attaches the row itself; convertView
                // rows are reused since every row uses this same layout.
                view = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);

            } else {
                view = convertView;
            }

            TextView text1 = (TextView) view.findViewById(android.R.id.text1);
            TextView text2 = (TextView) view.findViewById(android.R.id.text2);

            ShareContent translator = getTranslator(position);

            // The label goes in the first line and the link in the second; imageUrl is not shown.
            text1.setText(translator.text);
            text2.setText(translator.link);

            return view;
        }

    }

}
