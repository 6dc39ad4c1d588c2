/*
 * Shows the vocabulary words of one topic in two forms, a swipeable slide flow and a grid of
 * images, and switches between them inside a ViewAnimator with a flip animation. The constructor
 * wires the views and listeners, then starts an AsyncTask that loads the topic's words for the
 * learning and native languages into viewFlowItems off the UI thread. Back on the UI thread it
 * builds ViewFlowAdapter and GridAdapter, and both read that shared vector by position. Tapping a
 * grid image selects the same slide and flips the view. Tapping a slide image plays the word's
 * audio when playing mode is on.
 */
package com.miletor.viewcontrollers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.android.utils.Constants;
import com.android.utils.DialogUtils;
import com.android.utils.FileUtils;
import com.android.utils.StringUtils;
import com.android.utils.Utils;
import com.android.utils.animation.AnimationFactory;
import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.el.R;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.taptwo.android.widget.TitleFlowIndicator;
import org.taptwo.android.widget.TitleProvider;
import org.taptwo.android.widget.ViewFlow;

public class VocabularyWordsSlidesViewController extends AbstractViewController
{

	public View		v;
	public Bundle	args;

	/**
	 * Used as both width and height of every grid cell, so grid images are laid out square and
	 * center-cropped.
	 */
	public int		imageWidthGrid;

	/**
	 * Read with a default of true when absent, and passed to both database queries so both word
	 * lists are fetched with the same transliteration setting.
	 */
	private static final String	KEY_SHOW_TRANSLITERATION		= "KEY_SHOW_TRANSLITERATION";

	public ViewAnimator		mainViewAnimator;

	public ViewFlow			viewFlow;
	public TitleFlowIndicator	indicator;

	public GridView			gridView;
	public View				view1;
	public View				view2;

	public ViewFlowAdapter		adap;
	public GridAdapter			gridAdapter;

	public Button				soundToggleButton;

	/**
	 * Filled once by the background task and only read afterwards; it is empty until loading
	 * finishes, so both adapters report zero items before that.
	 */
	public Vector<ListItem>	viewFlowItems			= new Vector<ListItem>();

	public String				languageCode1, languageCode2;

	public float				textSize3, textSize5;

	public Typeface			typeface1, typeface2;
	/**
	 * Pixel sizes derived as textSize5 times a font factor; they are recomputed in
	 * onSharedPreferenceChanged and applied again in each ViewFlowAdapter.getView call.
	 */
	public float				sizeNative, sizeLearning;

	public String				soundFileFormat;
	public boolean				isAudioAvailable;
	/**
	 * Gates onViewFlowItemClick; it starts equal to isAudioAvailable and is flipped only by the
	 * sound button when audio is available.
	 */
	public boolean				isPlayingMode;

	public TextView			titleTextView							= null;

	public VocabularyWordsSlidesViewController(AbstractTabRootManager rootManager, Bundle args)
	{
		super(rootManager, R.layout.rd_vocabulary_words_slides);

		try
		{
			textSize3 = getActivity().getTextSize3();
			textSize5 = getActivity().getTextSize5();
			getActivity().getOtherTextFontSizeFactor();
			sizeNative = textSize5 * getActivity().getNativeLangFontSizeFactor();
			sizeLearning = textSize5 * getActivity().getLearningLangFontSizeFactor();

			this.args = args;
			// getView returns the layout the superclass inflated from
			// R.layout.rd_vocabulary_words_slides, and every findViewById below searches it.
			v = getView();

			mainViewAnimator = (ViewAnimator) v.findViewById(R.id.main_view_flipper);

			imageWidthGrid = getActivity().getResources().getDimensionPixelSize(R.dimen.grid_image_width);

			viewFlow = (ViewFlow) v.findViewById(R.id.viewflow);
			indicator = (TitleFlowIndicator) v.findViewById(R.id.viewflowindic);
			titleTextView = (TextView) v.findViewById(R.id.title_text_view);

			gridView = (GridView) v.findViewById(R.id.gridview);

			view1 = v.findViewById(R.id.list_container);
			// These two views are handed to AnimationFactory.flipAnimation in toggleView as the
			// pair that rotates out and in.
			view2 = gridView;

			soundToggleButton = (Button) v.findViewById(R.id.sound_button);

			// set the title
			titleTextView.setText(this.args.getString(Constants.KEY_TOPICS_NAME));
			// The size is given in raw pixels as textSize3 times the native factor; for example 30
			// px times 1.2 gives 36 px.
			titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * getActivity().getNativeLangFontSizeFactor());

			languageCode1 = Utils.getLearingLanguageCode();
			languageCode2 = Utils.getUserNativeLanguageCode();
			// Audio counts as available only when the learning-language code appears in
			// Constants.VOCABULARY_AUDIOS.
			isAudioAvailable = Arrays.asList(Constants.VOCABULARY_AUDIOS).contains(languageCode1);
			// The word id is zero-padded to four digits after the language code; for code "DE" and
			// word id 7 the name is "DEvocab_0007.mp3".
			soundFileFormat = languageCode1 + "vocab_%04d.mp3";

			typeface1 = Utils.getTypeface(getActivity(), languageCode1);
			typeface2 = Utils.getTypeface(getActivity(), languageCode2);

			// For these native-language codes the title gets the native typeface; for any other
			// code it keeps the typeface from the layout.
			if ("KA".equals(languageCode2) || "HI".equals(languageCode2)
					|| "AR".equals(languageCode2) || "FA".equals(languageCode2)
					|| "UR".equals(languageCode2) || "HE".equals(languageCode2)
					|| "MR".equals(languageCode2) || "TE".equals(languageCode2)
					|| "BN".equals(languageCode2) || "TH".equals(languageCode2))
				titleTextView.setTypeface(typeface2);

			// Indicator titles come from targetLable, which holds the learning-language word, so
			// they use the learning typeface.
			indicator.setTypeface(typeface1);

			soundToggleButton.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View view)
				{
					// Without audio the mode never changes and the user gets an alert instead.
					if (isAudioAvailable)
					{
						isPlayingMode = !isPlayingMode;
						handleMode();
					}
					else
					{
						DialogUtils.showAlertMessage(getActivity(), StringUtils.getStringSoundWillBeAvailableSoon());
					}
				}
			});

			View buttonSwitch = v.findViewById(R.id.button_switch);
			buttonSwitch.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					toggleView();
				}
			});

			// Sets the starting mode before any slide exists, so handleMode only has to pick the
			// button icon.
			isPlayingMode = isAudioAvailable;
			handleMode();

			// Shows a spinner in onPreExecute, queries the database in doInBackground and builds
			// the adapters in onPostExecute, which runs on the UI thread after loading completes.
			new AsyncTask<String, String, String>()
			{
				public DialogUtils.SpinnerProgressDialog	spinnerProgressDialog;

				@Override
				public void onPreExecute()
				{
					spinnerProgressDialog = DialogUtils.getProgressDialog(getActivity());
					spinnerProgressDialog.show();
				}

				@Override
				public String doInBackground(String... params)
				{
					try
					{
						String topic_id = VocabularyWordsSlidesViewController.this.args.getString(Constants.KEY_TOPICS_ID);
						// Row fields as used below are [0] word id, [1] label, [2] image file name
						// and [3] transliteration; both queries take the same topic and flag so
						// their rows line up by index.
						List<String[]> list1 = getActivity().getDatabaseAccessor().getVocabularyWords(topic_id, languageCode1,
								getSharedPreferences().getBoolean(KEY_SHOW_TRANSLITERATION, true));
						List<String[]> list2 = getActivity().getDatabaseAccessor().getVocabularyWords(topic_id, languageCode2,
								getSharedPreferences().getBoolean(KEY_SHOW_TRANSLITERATION, true));

						for (int i = 0; i < list1.size(); i++)
						{
							// The native label is taken from list2 at the same index, so the two
							// lists must match in order; if list2 is shorter, get throws and only
							// the items added before that point remain.
							ListItem item = new ListItem(list1.get(i)[0], list1.get(i)[2], list1.get(i)[1], list2.get(i)[1], list1.get(i)[3]);
							viewFlowItems.add(item);
						}
					}
					catch (Exception ex)
					{
						// A failure is only printed; onPostExecute still runs and shows whatever
						// items were added.
						ex.printStackTrace();
					}
					return null;
				}

				@Override
				public void onPostExecute(String result)
				{
					try
					{
						// setup view flow view

						adap = new ViewFlowAdapter(getActivity());

						// The same adapter supplies the slide views and the indicator titles, so
						// both share positions in viewFlowItems.
						indicator.setTitleProvider(adap);

						viewFlow.setAdapter(adap);
						viewFlow.setFlowIndicator(indicator);
						viewFlow.setSelection(0);
						viewFlow.setCyclic(true);
						viewFlow.setOnViewSwitchListener(new ViewFlow.ViewSwitchListener()
						{
							@Override
							public void onSwitched(View view, int position)
							{
							}
						});

						// set the grid view
						gridAdapter = new GridAdapter(getActivity());
						// The grid shares viewFlowItems with the flow, so grid position n matches
						// slide n, which onGridItemClick relies on.
						gridView.setAdapter(gridAdapter);

						// dismiss spinner progress dialog
						spinnerProgressDialog.dismiss();

						// show view animator
						mainViewAnimator.setDisplayedChild(1);
						// Child 1 is shown first after loading; toggleView then swaps between
						// children 0 and 1.
						mainViewAnimator.setVisibility(View.VISIBLE);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}

			}.execute();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Builds a fresh 500 ms left-to-right flip pair between view1 and view2 on every call, then
	 * swaps the displayed child.
	 */
	public final void toggleView()
	{
		try
		{
			// Defines the flip direction (left to right)
			Animation[] flip = AnimationFactory.flipAnimation(view1, view2, AnimationFactory.FlipDirection.LEFT_RIGHT, 500L, null);

			// Sets the animations for the OUT (1st Arg) and for the IN (2nd Arg)
			// Views
			mainViewAnimator.setOutAnimation(flip[0]);
			mainViewAnimator.setInAnimation(flip[1]);

			// This listener gets involved just for clearing the animations
			// after they end (to allow the repetition of them)
			flip[1].setAnimationListener(new Animation.AnimationListener()
			{
				public void onAnimationStart(Animation animation)
				{
				}

				public void onAnimationRepeat(Animation animation)
				{
				}

				public void onAnimationEnd(Animation animation)
				{
					try
					{
						mainViewAnimator.setOutAnimation(null);
						mainViewAnimator.setInAnimation(null);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			});

			// Now we choose which View in ViewAnimator we will show. There are
			// two (maybe more) Views, the first and the second. "0" is the first,
			// "1" the second and so on.
			if (mainViewAnimator.getDisplayedChild() == 0)
				mainViewAnimator.setDisplayedChild(1);
			else
				mainViewAnimator.setDisplayedChild(0);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Changes only the button icon; the mode itself is read in onViewFlowItemClick.
	 */
	public final void handleMode()
	{
		try
		{
			if (isPlayingMode)
				soundToggleButton.setBackgroundResource(R.drawable.icon_sound_on);
			else
				soundToggleButton.setBackgroundResource(R.drawable.icon_sound_off);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * One vocabulary word. The target label and transliteration are in the learning language, the
	 * native label in the native language.
	 */
	public class ListItem
	{
		/**
		 * Parsed as an int in onViewFlowItemClick to build the audio file name, so it must hold
		 * digits.
		 */
		public String	wordId;
		/**
		 * Prefixed with "vocab_" and looked up in the "VOCAB" folder by both adapters.
		 */
		public String	imageFileName;
		public String	targetLable;
		public String	nativeLable;
		public String	targetTr;

		public ListItem(String wordId, String imageFileName, String targetLable, String nativeLable, String tr)
		{
			this.wordId = wordId;
			this.imageFileName = imageFileName;
			this.targetLable = targetLable;
			this.nativeLable = nativeLable;
			this.targetTr = tr;
		}
	}

	/**
	 * Grid cells hold only the word image; tapping one hands its position to onGridItemClick.
	 */
	public class GridAdapter extends BaseAdapter implements TitleProvider
	{
		public Context	context;

		public GridAdapter(Context context)
		{
			this.context = context;
		}

		@Override
		public int getCount()
		{
			return viewFlowItems != null ? viewFlowItems.size() : 0;
		}

		@Override
		public Object getItem(int arg0)
		{
			return viewFlowItems != null ? viewFlowItems.get(arg0) : null;
		}

		@Override
		public long getItemId(int arg0)
		{
			// Every item reports id 0.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup arg2)
		{
			ImageView imageView = null;
			try
			{
				// New cells get the square size and crop once; recycled cells keep them and only
				// get a new bitmap and listener.
				if (convertView == null)
				{
					imageView = new ImageView(context);
					imageView.setLayoutParams(new AbsListView.LayoutParams(imageWidthGrid, imageWidthGrid));
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				}
				else
					imageView = (ImageView) convertView;

				ListItem item = (ListItem) getItem(position);
				// Decodes the file on the UI thread at each bind; if decoding fails, BitmapFactory
				// returns null and the cell shows no image.
				imageView.setImageBitmap(BitmapFactory.decodeFile(FileUtils.getFiftyLangFile(context, "VOCAB",
						"vocab_" + item.imageFileName).getAbsolutePath()));
				// The listener is replaced on every bind so it carries the current position, not
				// the one the recycled view first had.
				imageView.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						onGridItemClick(position);
					}
				});
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

			return imageView;
		}

		@Override
		public String getTitle(int arg0)
		{
			// For the four codes below the title's characters are reversed; for example "abc"
			// becomes "cba".
			if (viewFlowItems == null)
				return null;

			// right-to-left languages get their title reversed
			if ("AR".equals(languageCode1) || "FA".equals(languageCode1)
					|| "UR".equals(languageCode1) || "HE".equals(languageCode1))
				return new StringBuilder(viewFlowItems.get(arg0).targetLable).reverse().toString();
			else
				return viewFlowItems.get(arg0).targetLable;
		}
	}

	/**
	 * One slide per word, showing its image, the learning-language word, an optional
	 * transliteration and the native word, plus next and previous buttons.
	 */
	public class ViewFlowAdapter extends BaseAdapter implements TitleProvider
	{
		public LayoutInflater	mInflater;
		public Context			context;

		public ViewFlowAdapter(Context context)
		{
			mInflater = LayoutInflater.from(context);

			this.context = context;
		}

		@Override
		public int getCount()
		{
			return viewFlowItems != null ? viewFlowItems.size() : 0;
		}

		@Override
		public Object getItem(int position)
		{
			// Returns null when there are no items.
			return viewFlowItems != null && viewFlowItems.size() > 0 ? viewFlowItems.get(position) : null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(final int position, View view, ViewGroup arg2)
		{
			try
			{
				ViewHolder holder;

				if (view == null)
				{
					// Inflates and looks up the child views only once per new view; recycled views
					// get their holder back from the tag.
					view = mInflater.inflate(R.layout.rd_vocabulary_words_slides_content, null);

					holder = new ViewHolder();

					holder.imageView = (ImageView) view.findViewById(R.id.list_image);
					holder.listLableTop = (TextView) view.findViewById(R.id.list_label_top);
					holder.listLableMiddle = (TextView) view.findViewById(R.id.list_label_middle);
					holder.listLableBottom = (TextView) view.findViewById(R.id.list_label_bottom);

					// The top label shows the learning-language word and the bottom label the
					// native word, so each gets that language's typeface.
					holder.listLableTop.setTypeface(typeface1);
					holder.listLableBottom.setTypeface(typeface2);

					holder.nextView = view.findViewById(R.id.button_next);
					holder.prevView = view.findViewById(R.id.button_prev);

					view.setTag(holder);
				}
				else
					holder = (ViewHolder) view.getTag();

				final ListItem listItem = (ListItem) getItem(position);

				holder.imageView.setImageBitmap(BitmapFactory.decodeFile(FileUtils.getFiftyLangFile(context, "VOCAB",
						"vocab_" + listItem.imageFileName).getAbsolutePath()));
				holder.imageView.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						onViewFlowItemClick(listItem);
					}
				});

				holder.listLableTop.setText(listItem.targetLable);
				holder.listLableBottom.setText(listItem.nativeLable);

				holder.listLableTop.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeNative);
				// The middle label is two-thirds of sizeNative; for example 36 px gives 24 px.
				holder.listLableMiddle.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeNative * 2.0f / 3.0f);
				holder.listLableBottom.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeLearning);

				String tr = listItem.targetTr;
				// GONE, not INVISIBLE, so a word with no transliteration leaves no empty line
				// between the labels.
				if (tr != null && tr.length() > 0)
				{
					holder.listLableMiddle.setText(tr);
					holder.listLableMiddle.setVisibility(View.VISIBLE);
				}
				else
				{
					holder.listLableMiddle.setVisibility(View.GONE);
				}

				// Both button listeners are reset on each bind so they move relative to the
				// slide's current position.
				holder.nextView.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						moveNext(position);
					}
				});

				holder.prevView.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						movePrevious(position);
					}
				});
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

			return view;
		}

		@Override
		public String getTitle(int arg0)
		{
			ListItem item = (ListItem) getItem(arg0);
			if (item == null)
				return null;

			// right-to-left languages get their title reversed
			if ("AR".equals(languageCode1) || "FA".equals(languageCode1)
					|| "UR".equals(languageCode1) || "HE".equals(languageCode1))
				return new StringBuilder(item.targetLable).reverse().toString();
			else
				return item.targetLable;
		}

		public class ViewHolder
		{
			public ImageView	imageView;
			public TextView	listLableTop;
			public TextView	listLableMiddle;
			public TextView	listLableBottom;
			public View		nextView;
			public View		prevView;
		}

	}

	/**
	 * Does nothing unless playing mode is on; otherwise it formats soundFileFormat with the parsed
	 * word id and plays that file from the learning-language folder.
	 */
	public void onViewFlowItemClick(final ListItem listItem)
	{
		if (!isPlayingMode)
			return;

		if (isAudioAvailable)
		{
			Utils.playFile(FileUtils.getFiftyLangFile(getActivity(), languageCode1,
					String.format(Locale.ENGLISH, soundFileFormat, Integer.parseInt(listItem.wordId))),
					getActivity(), new MediaPlayer.OnCompletionListener()
			{
				@Override
				public void onCompletion(MediaPlayer mediaPlayer)
				{
				}
			});
		}
		else
		{
			DialogUtils.showAlertMessage(getActivity(), StringUtils.getStringSoundWillBeAvailableSoon());
		}
	}

	public void onGridItemClick(int position)
	{
		try
		{
			// Selects the matching slide first, so the flip reveals the tapped word.
			viewFlow.setSelection(position);
			toggleView();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public final void moveNext(int position)
	{
		try
		{
			// Moving past the last item wraps to 0; with 5 items, position 4 becomes 5, which
			// wraps to 0.
			position += 1;

			if (position >= adap.getCount())
				position = 0;

			viewFlow.setSelection(position);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public final void movePrevious(int position)
	{
		try
		{
			position -= 1;

			// Moving before the first item wraps to the last; with 5 items, position 0 becomes -1,
			// which wraps to 4.
			if (position < 0)
				position = adap.getCount() - 1;

			viewFlow.setSelection(position);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		try
		{
			// The native factor drives both the title size and sizeNative; notifyDataSetChanged
			// makes getView apply the new size again to each slide.
			if (Constants.KEY_FONT_FACTOR_NATIVE_LANGUAGE.equals(key))
			{
				float factor = getActivity().getNativeLangFontSizeFactor();
				titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * factor);
				sizeNative = textSize5 * factor;
				adap.notifyDataSetChanged();
			}
			else if (Constants.KEY_FONT_FACTOR_LEARNING_LANGUAGE.equals(key))
			{
				// The learning factor affects only sizeLearning, which is used by the bottom
				// label.
				sizeLearning = textSize5 * getActivity().getLearningLangFontSizeFactor();
				adap.notifyDataSetChanged();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
