package com.belverex.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.belverex.app.adapters.SlideshowAdapter;
import com.belverex.app.controls.PhotoViewPager;
import com.belverex.app.model.Photo;
import com.belverex.app.photos.PhotoManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment holding the slideshow view that contains multiple {@link
 * PhotoFragment} instances, backed by a {@link SlideshowAdapter}.
 */
public class SlideshowFragment extends Fragment {
    /** Argument key for the photos. */
    private static final String PHOTOS = "photos";
    /** Argument key for the initial position. */
    private static final String POSITION = "position";
    /** Static String for the current view pager position (for rotations). */
    private static final String CURRENT_PAGER_POSITION = "PagerPosition";

    private PhotoViewPager mViewPager;
    private SlideshowAdapter mAdapter;
    private int mInitialPosition;
    private int mPhotoCount;
    private boolean mAllowScroll;


    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Before the view exists, nothing is saved and a restore reads the default 0.
        if (mViewPager != null) {
            outState.putInt(CURRENT_PAGER_POSITION,
                    mViewPager.getCurrentItem());
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // displayPhoto may already have set a position before creation. The argument only
            // applies while the position is still 0, so an earlier displayPhoto(0) is replaced by
            // it.
            if (mInitialPosition == 0) {
                mInitialPosition = bundle.getInt(POSITION, 0);
            }

            Object[] photoArray = (Object[]) bundle
                    .getSerializable(PHOTOS);

            if (photoArray != null) {
                // Scrolling and the "Photo n of m" title are enabled only when a photo array was
                // supplied.
                mAllowScroll = true;
                mPhotoCount = photoArray.length;

                List<Photo> photos = new ArrayList<Photo>();
                for (Object photo : photoArray) {
                    photos.add((Photo) photo);
                }

                mAdapter = new SlideshowAdapter(
                        this.getFragmentManager(), photos);
            }
        }
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // This runs before onCreate. Only the slideshow without a photo array (the one the
        // PhotoManager feeds) gets this adapter, which registers itself as the PhotoManager
        // listener; onCreate builds the adapter when the arguments carry photos.
        if (mAdapter == null && getArguments() == null) {
            mAdapter = new SlideshowAdapter(this.getFragmentManager(),
                    mViewPager);
        }
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {
        View res = inflater.inflate(R.layout.activity_main, container, false);

        mViewPager = (PhotoViewPager) res.findViewById(R.id.viewPager);
        mViewPager.setAdapter(mAdapter);
        mViewPager.setAllowScroll(mAllowScroll);
        // The jump to the initial page is made without animation.
        mViewPager.setCurrentItem(mInitialPosition, false);

        // Give the SlideshowAdapter its ViewPager container
        mAdapter.setContainer(mViewPager);

        if (mAllowScroll) {
            SherlockFragmentActivity activity =
                    (SherlockFragmentActivity) getActivity();
            // Positions are 0-based and the title is 1-based: position 0 of 5 photos reads "Photo
            // 1 of 5".
            String title = "Photo " + (mInitialPosition + 1) + " of "
                    + mPhotoCount;
            activity.getSupportActionBar().setTitle(title);

            mViewPager.setOnPageChangeListener(
                    new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrolled(
                        int position, float positionOffset,
                        int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    SherlockFragmentActivity activity =
                            (SherlockFragmentActivity) getActivity();
                    String title = "Photo " + (position + 1)
                            + " of " + mPhotoCount;
                    activity.getSupportActionBar().setTitle(title);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
        }

        // A saved pager position overrides the initial one after a rotation.
        if (savedInstanceState != null) {
            int position = savedInstanceState
                    .getInt(CURRENT_PAGER_POSITION);
            mViewPager.setCurrentItem(position);
        }

        return res;
    }

    /**
     * @return A slideshow with no contents (must be updated before shown).
     */
    public static SlideshowFragment newInstance() {
        SlideshowFragment slideshow = new SlideshowFragment();
        return slideshow;
    }

    /**
     * Return a SlideshowFragment with the photos provided in the arguments.
     * @param photos The list of photos to construct the slideshow from
     * @return An SlideshowFragment with the photos included in it
     */
    public static SlideshowFragment newInstance(final Object[] photos) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(PHOTOS, photos);

        SlideshowFragment slideshow = newInstance();
        slideshow.setArguments(bundle);

        return slideshow;
    }

    /**
     * Return a SlideshowFragment with the photos provided in the arguments.
     * All photos will be converted to type {@link com.belverex.app.model.Photo}.
     * @param photos The list of photos to construct the slideshow from
     * @param position The position from where initially scroll
     * @return An SlideshowFragment with the photos included in it
     */
    public static SlideshowFragment newInstance(
            final Object[] photos, final int position) {
        SlideshowFragment slideshow = newInstance(photos);
        // This reuses the bundle made by newInstance(photos), so photos and position travel
        // together. It has to be done before the fragment is added.
        Bundle bundle = slideshow.getArguments();
        bundle.putInt(POSITION, position);
        slideshow.setArguments(bundle);
        return slideshow;
    }

    /**
     * Change the displayed {@link PhotoFragment} by delta.
     * @param delta The delta to change the current {@link PhotoFragment} by
     */
    public void moveSlideshow(final int delta) {
        // ViewPager clamps the result to the adapter's range, so moving past either end stays on
        // the first or last page.
        mViewPager.setCurrentItem(mViewPager.getCurrentItem() + delta);
    }

    /**
     * Ask the ViewPager to change the {@link PhotoFragment} currently in focus.
     * If the view is not yet populated, this function can be used to set the
     * initial position
     * @param photoPosition The index to flick the slideshow through to
     */
    public void displayPhoto(final int photoPosition) {
        // Without a view, the index is stored for onCreateView, but onCreate only keeps a stored
        // value that is nonzero.
        if (mViewPager != null) {
            mViewPager.setCurrentItem(photoPosition, true);
        } else {
            mInitialPosition = photoPosition;
        }
    }

    /** Edit current photo currently in focus. */
    public void editCurrentPhoto(final Context context) {
        // Requires the view to exist: the pager hands back the fragment it shows at its current item.
        PhotoFragment photoFragment = (PhotoFragment) mAdapter.instantiateItem(
                mViewPager, mViewPager.getCurrentItem());
        photoFragment.editPhoto(context);
    }

    /** Delete current photo currently in focus. */
    public void deleteCurrentPhoto(final Context context) {
        PhotoFragment photoFragment =
                (PhotoFragment) mAdapter.getItem(mViewPager.getCurrentItem());
        photoFragment.deletePhoto(context);
    }

    /** Update the title and adapter when a photo has been deleted. */
    public void deletePhoto(final Photo photo) {
        // The count drops before the title is built. Viewing index 2 of 5 then reads "Photo 3 of
        // 4".
        mPhotoCount--;
        String title = "Photo " + (mViewPager.getCurrentItem() + 1)
            + " of " + mPhotoCount;
        SherlockFragmentActivity activity =
                (SherlockFragmentActivity) getActivity();
        activity.getSupportActionBar().setTitle(title);

        mAdapter.onPhotoDeleted(photo, mViewPager);
        List<Photo> photos = mAdapter.getPhotos();
        // The adapter is rebuilt from the remaining photos. In the slideshow the PhotoManager
        // feeds, it is registered as the listener, so later changes reach the new adapter. Setting
        // it resets the ViewPager to page 0, so the current index is restored after the swap.
        int current = mViewPager.getCurrentItem();
        mAdapter = new SlideshowAdapter(
                this.getFragmentManager(), photos);
        PhotoManager photoManager = BelverexApplication.getPhotoManager();
        if (!mAllowScroll) {
            photoManager.setListener(mAdapter);
        }
        mViewPager.setAdapter(mAdapter);
        mViewPager.setCurrentItem(current);
    }

    /** Adds photos from a notification to the backing PhotoManager. */
    public void addNotificationPhotos(final List<Photo> photos) {
        PhotoManager photoManager = BelverexApplication.getPhotoManager();
        // Setting a new adapter resets the ViewPager to page 0. The current index is captured
        // first and restored after the swap.
        int current = mViewPager.getCurrentItem();
        photoManager.addPhotos(current, photos);
        mPhotoCount += photos.size();
        List<Photo> allPhotos = photoManager.allPhotos();

        mAdapter = new SlideshowAdapter(
                this.getFragmentManager(), allPhotos);
        mViewPager.setAdapter(mAdapter);
        mViewPager.setCurrentItem(current);
        photoManager.setListener(mAdapter);
    }
}
