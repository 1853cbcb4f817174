// 顔推定ライブラリ (ReFace.DetectFaceOneJNI)
//
// 作業画像から顔を探し、一番大きな顔の矩形と肌の色を返す。
// 顔の検出は OpenCV のカスケード識別器(辞書ファイル)で行う。

#include <jni.h>

#include <algorithm>
#include <string>
#include <vector>

#include <opencv2/core.hpp>
#include <opencv2/imgcodecs.hpp>
#include <opencv2/imgproc.hpp>
#include <opencv2/objdetect.hpp>

static std::string GetString(JNIEnv *env, jstring text)
{
	const char *chars = env->GetStringUTFChars(text, NULL);
	std::string result(chars);
	env->ReleaseStringUTFChars(text, chars);
	return result;
}

static void SetRectField(JNIEnv *env, jobject rect, const char *name, int value)
{
	env->SetIntField(rect, env->GetFieldID(env->GetObjectClass(rect), name, "I"), value);
}

extern "C" JNIEXPORT jboolean JNICALL
Java_jp_co_calrolio_refacef_ReFace_DetectFaceOneJNI(JNIEnv *env, jobject, jobject rect, jintArray color,
		jstring filename, jstring pathname_dictionary)
{
	// 作業画像(縮小・回転済みのPNG)を読み込む
	cv::Mat image = cv::imread(GetString(env, filename), cv::IMREAD_COLOR);
	if (image.empty()) {
		return JNI_FALSE;
	}
	// 辞書を読み込む
	cv::CascadeClassifier cascade;
	if (!cascade.load(GetString(env, pathname_dictionary))) {
		return JNI_FALSE;
	}

	// 顔を探す
	cv::Mat gray;
	cv::cvtColor(image, gray, cv::COLOR_BGR2GRAY);
	cv::equalizeHist(gray, gray);
	std::vector<cv::Rect> faces;
	cascade.detectMultiScale(gray, faces, 1.1, 3, 0, cv::Size(20, 20));
	if (faces.empty()) {
		return JNI_FALSE;
	}
	// 複数あれば一番大きな顔
	cv::Rect face = *std::max_element(faces.begin(), faces.end(),
			[](const cv::Rect &a, const cv::Rect &b) { return a.area() < b.area(); });

	// 肌の色：髪と背景を避けた顔の中央(縦横とも半分)の平均色を 0xRRGGBB で
	cv::Rect middle(face.x + face.width / 4, face.y + face.height / 4, face.width / 2, face.height / 2);
	cv::Scalar mean = cv::mean(image(middle));
	jint skin = (cvRound(mean[2]) << 16) | (cvRound(mean[1]) << 8) | cvRound(mean[0]);
	env->SetIntArrayRegion(color, 0, 1, &skin);

	// 顔座標(作業画像のピクセル)
	SetRectField(env, rect, "left", face.x);
	SetRectField(env, rect, "top", face.y);
	SetRectField(env, rect, "right", face.x + face.width);
	SetRectField(env, rect, "bottom", face.y + face.height);
	return JNI_TRUE;
}
