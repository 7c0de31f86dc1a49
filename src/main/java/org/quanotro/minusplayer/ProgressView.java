/*
 * Draws a horizontal or vertical bar whose fill shows a value from 0 to max, with a primary and an
 * optional secondary label. Settings come from the ProgressViewWidget XML attributes or from
 * setters, and each setter redraws. While active, touching the bar sets the value from the touch
 * point, and lifting the finger notifies the listener once, posted through a Handler. setProgress
 * clamps the value but never notifies. While inactive, touches are not handled and the bar is
 * drawn full.
 */
package org.quanotro.minusplayer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ProgressView extends View {
	/**
	 * When false, onTouchEvent returns false and drawableProgress draws the bar full.
	 */
	private boolean mActive = true;
	private int mRound = 10; 			// 角の丸み
	/**
	 * Thickness across the bar: the measured height when horizontal and the measured width when
	 * vertical.
	 */
	private int mProgressHeight = 32; 	// プログレスバーの高さ
	private int mProgress = 0; 			// プログレスバーの値
	private int mMax = 100; 			// プログレスバーの最大値
	/**
	 * The border is drawn 0x050505 darker than this; 0xff808080 gives 0xff7b7b7b.
	 */
	private int mBgColor = 0xffff0000; 	// プログレスバーの背景色
	private int mProgressColor = 0xff00ff00; 	// プログレスバーの色(グラデーションの下端の色。上端はprogressColor+0x222222になる。)
	private int mTextColor = 0xffffffff; 		// テキストの色
	private int mTextSize = 32; 		// テキストのサイズ
	private String mPrimaryText = ""; 	// プライマリテキスト
	private String mSecondaryText = ""; // セカンダリテキスト
	private Orientation mOrientation = Orientation.Horizontal; 	// プログレスバーの向き
	/**
	 * Set on ACTION_DOWN and cleared on release, so moves update the value only during a press
	 * that began on this view.
	 */
	private boolean mIsDown = false; 	// バーがタッチされているかどうか
	private OnProgressChangedListener mOnProgressChangedListener; // 値の変更を通知するリスナー

	/**
	 * バーの向き
	 */
	public enum Orientation {
		Horizontal,
		Vertical,
	}

	public interface OnProgressChangedListener {
		public void onProgressChanged(ProgressView view, int progress);
	}

	public ProgressView(Context context) {
		// Keeps every field default; attributes can be given only through the constructor below.
		super(context);
	}

	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// レイアウトから設定を読み込み
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressViewWidget);
		mActive = a.getBoolean(R.styleable.ProgressViewWidget_active, mActive);
		mRound = a.getDimensionPixelSize(R.styleable.ProgressViewWidget_round, mRound);
		mProgressHeight = a.getDimensionPixelSize(R.styleable.ProgressViewWidget_progressHeight, mProgressHeight);
		mProgress = a.getInt(R.styleable.ProgressViewWidget_progress, mProgress);
		mMax = a.getInt(R.styleable.ProgressViewWidget_max, mMax);
		mBgColor = a.getColor(R.styleable.ProgressViewWidget_bgColor, mBgColor);
		mProgressColor = a.getColor(R.styleable.ProgressViewWidget_progressColor, mProgressColor);
		mTextColor = a.getColor(R.styleable.ProgressViewWidget_textColor, mTextColor);
		mTextSize = a.getDimensionPixelSize(R.styleable.ProgressViewWidget_textSize, mTextSize);
		// getString returns null when the attribute is absent; the checks below turn that into ""
		// because the draw code calls isEmpty on both labels.
		mPrimaryText = a.getString(R.styleable.ProgressViewWidget_primaryText);
		mSecondaryText = a.getString(R.styleable.ProgressViewWidget_secondaryText);
		// The attribute is an index into Orientation, 0 for Horizontal and 1 for Vertical,
		// defaulting to Horizontal.
		mOrientation = Orientation.values()[a.getInt(R.styleable.ProgressViewWidget_orientation, 0)];

		if (mPrimaryText == null) {
			mPrimaryText = "";
		}

		if (mSecondaryText == null) {
			mSecondaryText = "";
		}

		// The TypedArray must be recycled once all values are read.
		a.recycle(); // 不要になったTypedArrayを解放する
	}

	/**
	 * プロパティ変更
	 * 
	 */
	public void setBgColor(int bgColor) {
		this.mBgColor = bgColor;
		invalidate();
	}

	/**
	 * プロパティ変更
	 * 
	 */
	public void setProgressColor(int progressColor) {
		this.mProgressColor = progressColor;
		invalidate();
	}

	/**
	 * プロパティ変更
	 * 
	 */
	public void setMax(int max) {
		this.mMax = max;
		// The current value is kept as it is; only later setProgress calls clamp to the new max.
		invalidate();
	}

	/**
	 * プロパティ変更
	 * 
	 */
	public void setTextSize(int textSize) {
		this.mTextSize = textSize;
		invalidate();
	}

	/**
	 * プロパティ変更
	 * 
	 */
	public void setProgressHeight(int progressHeight) {
		this.mProgressHeight = progressHeight;
		invalidate();
	}

	/**
	 * プロパティ変更
	 * 
	 */
	public void setRound(int round) {
		this.mRound = round;
		invalidate();
	}

	/**
	 * 値の変更を通知するリスナーを設定する
	 * 
	 * @param onProgressChangedListener リスナー
	 */
	public void setOnProgressChangedListener(
		OnProgressChangedListener onProgressChangedListener
		) {
		mOnProgressChangedListener = onProgressChangedListener;
	}

	/**
	 * タッチアクション
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (mActive) {
			// Returning true from ACTION_DOWN makes the view receive the MOVE and UP events that
			// follow; the inactive branch returns false and gets none.
			switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// The listener hears only the final value, once per drag, rather than at every
					// move.
					if (mIsDown) {
						callOnProgressChanged(mProgress);
					}

					mIsDown = false;
					break;
				case MotionEvent.ACTION_DOWN:
					// Falls through to ACTION_MOVE, so the pressed point sets the value at once.
					mIsDown = true;
				case MotionEvent.ACTION_MOVE:
					if (mIsDown) {
						if (mOrientation == Orientation.Horizontal) {
							onHorizontalTouchEvent(event);
						} else if (mOrientation == Orientation.Vertical) {
							onVerticalTouchEvent(event);
						}
					}
					break;
				default:
					// Other actions go to the default View handling.
					return super.onTouchEvent(event);
			}

			return true;
		} else {
			return false;
		}
	}

	/**
	 * 垂直のタッチイベント
	 * 
	 * @param event タッチイベント
	 */
	private void onVerticalTouchEvent(MotionEvent event) {
		// Top is max and bottom is 0. Height 200, y 50 and max 100 give 100 - 25 = 75. Above the
		// top, setProgress caps the value at max; below the bottom, at 0.
		setProgress(mMax - (int)((event.getY() / getHeight()) * mMax));
	}

	/**
	 * 水平のタッチイベント
	 * @param event タッチイベント
	 */
	private void onHorizontalTouchEvent(MotionEvent event) {
		// Width 300, x 150 and max 10 give 5. Past the right edge setProgress caps at max; left of
		// the view, at 0.
		setProgress((int)((event.getX() / getWidth()) * mMax));
	}

	/**
	 * 向き
	 * @param orientation プログレスバーの向き
	 */
	public void setOrientation(Orientation orientation) {
		this.mOrientation = orientation;
		invalidate();
	}

	public void setProgress(int progress) {
		// Keeps the value within 0 to max. Does not notify the listener.
		this.mProgress = Math.max(0, Math.min(mMax, progress));
		invalidate();
	}

	public int getProgress() {
		return mProgress;
	}

	/**
	 * プライマリテキスト
	 * 
	 * @param primaryText 表示するテキスト
	 */
	public void setPrimaryText(String primaryText) {
		this.mPrimaryText = primaryText;
		invalidate();
	}

	/**
	 * セカンダリテキスト
	 * 
	 * @param secondaryText 表示するテキスト
	 */
	public void setSecondaryText(String secondaryText) {
		this.mSecondaryText = secondaryText;
		invalidate();
	}

	/**
	 * 有効フラグ
	 * 
	 * @param active 有効にする場合はtrue
	 */
	public void setActive(boolean active) {
		this.mActive = active;
		invalidate();
	}

	/**
	 * プログレスの状態が変化したことをリスナーに知らせる
	 * 
	 * @param progress 変更後の値
	 */
	private void callOnProgressChanged(final int progress) {
		// The Handler is bound to the calling thread's looper, which for touch events is the UI
		// thread; posting runs the listener after the current touch event has been handled.
		Handler handler = new Handler();

		handler.post(
			new Runnable() {
				public void run() {
					// The listener is read when the post runs, so one set or cleared in between is
					// what counts.
					if (mOnProgressChangedListener != null) {
						mOnProgressChangedListener.onProgressChanged(ProgressView.this, progress);
					}
				}
			}
			);
	}

	/**
	 * サイズを計算する
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mOrientation == Orientation.Horizontal) {
			// The long side takes the size in the measure spec, whatever its mode, and the short
			// side takes mProgressHeight.
			onHorizontalMeasure(widthMeasureSpec, heightMeasureSpec);
		} else if (mOrientation == Orientation.Vertical) {
			onVerticalMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * 縦向きの時のサイズ計算
	 * 
	 * @param widthMeasureSpec
	 * @param heightMeasureSpec
	 */
	private void onVerticalMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(mProgressHeight, heightSize);
	}

	/**
	 * 横向きの時のサイズ計算
	 * 
	 * @param widthMeasureSpec
	 * @param heightMeasureSpec
	 */
	private void onHorizontalMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		setMeasuredDimension(widthSize, mProgressHeight);
	}

	/**
	 * 描画
	 * 
	 * @param canvas
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (mOrientation == Orientation.Horizontal) {
			onHorizontalDraw(canvas);
		} else if (mOrientation == Orientation.Vertical) {
			onVerticalDraw(canvas);
		}
	}

	/**
	 * 縦向きの場合の描画
	 * 
	 * @param canvas
	 */
	private void onVerticalDraw(Canvas canvas) {
		/* ---------------------------------------------------
		 外枠
		 */
		{
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG); // アンチエイリアスをかける
			// Outer frame: a darker rounded rectangle over the whole view, left showing as a
			// 2-pixel rim around the background.
			p.setColor(mBgColor - 0x00050505); // 背景色より少し暗い色を指定
			canvas.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), mRound, mRound, p);
		}

		/* ---------------------------------------------------
		 背景
		 */
		{
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG); // アンチエイリアスをかける
			p.setColor(mBgColor); // 背景色を指定

			// The background is inset 2 pixels on every side.
			canvas.drawRoundRect(new RectF(2, 2, getWidth() - 2, getHeight() - 2), mRound, mRound, p);
		}

		/* ---------------------------------------------------
		 プログレス
		 */
		{
			// ペイントの準備
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
			// The gradient runs from mProgressColor at the bottom edge to mProgressColor +
			// 0x222222 at the top; 0xff406080 gives 0xff6282a2.
			LinearGradient gradient = new LinearGradient(
				0f, getHeight(), 0f, 0f, mProgressColor, mProgressColor + 0x00222222, Shader.TileMode.CLAMP
				);
			// The fill grows up from the bottom by height / max * value: height 200, max 100 and
			// value 75 give 150, so it spans 51 to 199 between 1-pixel insets.
			p.setShader(gradient);

			// 描画するプログレスの大きさを計算
			float progressHeight = (float)getHeight() / mMax * drawableProgress();

			// 描画
			canvas.drawRoundRect(new RectF(1, getHeight() - progressHeight + 1, getWidth() - 1, getHeight() - 1), mRound, mRound, p);
		}

		/* ---------------------------------------------------
		 テキスト
		 */
		{
			// 描画開始時の回転角度を保存
			canvas.save();

			// テキストを回転
			float centerY = getHeight() / 2f;
			float centerX = getWidth() / 2f;
			// Rotating 90 degrees about the center lays the text along the tall bar, and the
			// center stays at the same coordinates.
			canvas.rotate(90, centerX, centerY);

			// 描画位置の調整
			float v = -mTextSize / 4f;

			// Alone, the primary baseline sits textSize/4 below center so the text looks centered:
			// size 32 gives center + 8. With a secondary label the primary baseline moves to
			// center - 8 and the secondary to center + 24, at 32 / 1.5, about 21.3.
			if (!mSecondaryText.isEmpty()) {
				// secondary textがある場合
				v = mTextSize / 4f;
			}

			// primary text
			{
				Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
				p.setColor(mTextColor);
				p.setTextSize(mTextSize);
				p.setTextAlign(Paint.Align.CENTER);
				// Align.CENTER makes x the middle of the text.
				canvas.drawText(mPrimaryText, getWidth() / 2f, getHeight() / 2f - v, p);
			}

			if (!mSecondaryText.isEmpty()) {

				// secondary text
				Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
				p.setColor(mTextColor);
				p.setTextSize(mTextSize / 1.5f);
				p.setTextAlign(Paint.Align.CENTER);
				canvas.drawText(mSecondaryText, getWidth() / 2f, getHeight() / 2f - v + mTextSize, p);
			}

			// 描画完了したので回転角度を復旧
			canvas.restore();

		}
	}

	/**
	 * 横向きの場合の描画
	 * 
	 * @param canvas
	 */
	private void onHorizontalDraw(Canvas canvas) {
		/* ---------------------------------------------------
		 外枠
		 */
		{
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG); // アンチエイリアスをかける
			p.setColor(mBgColor - 0x00050505); // 背景色より少し暗い色を指定
			// Same frame and background as the vertical bar.
			canvas.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), mRound, mRound, p);
		}

		/* ---------------------------------------------------
		 背景
		 */
		{
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG); // アンチエイリアスをかける
			p.setColor(mBgColor); // 背景色を指定
			canvas.drawRoundRect(new RectF(2, 2, getWidth() - 2, getHeight() - 2), mRound, mRound, p);
		}

		/* ---------------------------------------------------
		 プログレス
		 */
		{
			// ペイントの準備
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
			// LinearGradientのインスタンス
			LinearGradient gradient = new LinearGradient(
				0f, getHeight(), 0f, 0f, mProgressColor, mProgressColor + 0x00222222, Shader.TileMode.CLAMP
				);
			// The fill grows from the left by width / max * value: width 300, max 10 and value 5
			// give 150, so it spans 1 to 149.
			p.setShader(gradient);

			// 描画するプログレスの大きさを計算
			float progressWidth = (float)getWidth() / mMax * drawableProgress();

			// 描画
			canvas.drawRoundRect(new RectF(1, 1, progressWidth - 1, getHeight() - 1), mRound, mRound, p);
		}

		/* ---------------------------------------------------
		 テキスト
		 */
		{
			// 描画位置の調整
			float v = -mTextSize / 4f;

			// Same label placement as the vertical bar, without rotation.
			if (!mSecondaryText.isEmpty()) {
				// secondary textがある場合
				v = mTextSize / 4f;
			}

			// primary text
			{
				Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
				p.setColor(mTextColor);
				p.setTextSize(mTextSize);
				p.setTextAlign(Paint.Align.CENTER);

				canvas.drawText(mPrimaryText, getWidth() / 2f, getHeight() / 2f - v, p);
			}

			if (!mSecondaryText.isEmpty()) {
				// secondary text
				Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
				p.setColor(mTextColor);
				p.setTextSize(mTextSize / 1.5f);
				p.setTextAlign(Paint.Align.CENTER);

				canvas.drawText(mSecondaryText, getWidth() / 2f, getHeight() / 2f - v + mTextSize, p);
			}
		}
	}

	/**
	 * 表示するのに適切なProgress値を計算して返す
	 * 
	 * @return Progress
	 */
	private int drawableProgress() {
		// An inactive bar is drawn full whatever its value.
		return !mActive ? mMax : mProgress;
	}
}
