package com.mivorio.dev651113.app788390;

import android.os.AsyncTask;

/**
 * A track-info lookup run in the background. The screens hold it in one raw field, start it with
 * execute(source) and stop it with cancel(true); a cancelled lookup calls nobody back.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R>
{
    // P... is erased to Object[] here, so the Object[] that a call through the raw type passes
    // comes in without a cast; only its element is cast, by the subclass's probe.
    @SafeVarargs
    @Override
    protected final R doInBackground(P... params)
    {
        return probe(params[0]);
    }

    /**
     * Looks up one source, off the main thread.
     */
    abstract R probe(P source);
}
