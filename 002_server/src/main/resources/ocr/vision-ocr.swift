// OCR helper for VisionOcrProvider: the macOS Vision framework, run as `swift vision-ocr.swift <image> ...`.
// Prints one JSON line per image: {"image","text","confidence","error"}; the text is the recognized lines
// joined by newlines, the confidence the mean of their top candidates' confidences.
import Foundation
import Vision

func emit(_ image: String, _ text: String, _ confidence: Double?, _ error: String?) {
    let line: [String: Any] = ["image": image, "text": text,
                               "confidence": confidence ?? NSNull(), "error": error ?? NSNull()]
    let data = try! JSONSerialization.data(withJSONObject: line)
    FileHandle.standardOutput.write(data)
    FileHandle.standardOutput.write("\n".data(using: .utf8)!)
}

for path in CommandLine.arguments.dropFirst() {
    let request = VNRecognizeTextRequest()
    request.recognitionLevel = .accurate
    request.usesLanguageCorrection = true
    if #available(macOS 11.0, *) {
        request.recognitionLanguages = ["zh-Hans", "zh-Hant", "en-US"]
    }
    do {
        try VNImageRequestHandler(url: URL(fileURLWithPath: path), options: [:]).perform([request])
        let observations = (request.results as? [VNRecognizedTextObservation]) ?? []
        let candidates = observations.compactMap { $0.topCandidates(1).first }
        let text = candidates.map { $0.string }.joined(separator: "\n")
        let confidence: Double? = candidates.isEmpty ? nil
            : candidates.map { Double($0.confidence) }.reduce(0, +) / Double(candidates.count)
        emit(path, text, confidence, nil)
    } catch {
        emit(path, "", nil, error.localizedDescription)
    }
}
