# OCR helper for WinRtOcrProvider: Windows.Media.Ocr through Windows PowerShell 5.1.
#   winrt-ocr.ps1 -Probe          prints the installed OCR recognizer languages, one tag per line (e.g. zh-Hans-CN)
#   winrt-ocr.ps1 <image> ...     prints one JSON line per image: {"image","text","confidence","error"}
# The text is the recognized lines joined by newlines; WinRT gives no confidence, so it is null.
param([switch]$Probe)
$ErrorActionPreference = 'Stop'

Add-Type -AssemblyName System.Runtime.WindowsRuntime
$null = [Windows.Media.Ocr.OcrEngine, Windows.Foundation, ContentType = WindowsRuntime]
$null = [Windows.Foundation.IAsyncOperation`1, Windows.Foundation, ContentType = WindowsRuntime]
$null = [Windows.Storage.StorageFile, Windows.Storage, ContentType = WindowsRuntime]
$null = [Windows.Storage.Streams.IRandomAccessStream, Windows.Storage.Streams, ContentType = WindowsRuntime]
$null = [Windows.Graphics.Imaging.BitmapDecoder, Windows.Graphics, ContentType = WindowsRuntime]
$null = [Windows.Graphics.Imaging.SoftwareBitmap, Windows.Foundation, ContentType = WindowsRuntime]

# UTF-8 without BOM, whatever the console code page
$out = New-Object System.IO.StreamWriter([Console]::OpenStandardOutput(), (New-Object System.Text.UTF8Encoding $false))

if ($Probe) {
    foreach ($language in [Windows.Media.Ocr.OcrEngine]::AvailableRecognizerLanguages) {
        $out.WriteLine($language.LanguageTag)
    }
    $out.Flush()
    exit 0
}

# WinRT IAsyncOperation<T> -> .NET Task<T>, waited on
$asTask = [System.WindowsRuntimeSystemExtensions].GetMethods() | Where-Object {
    $_.Name -eq 'AsTask' -and $_.GetParameters().Count -eq 1 -and
    $_.GetParameters()[0].ParameterType.Name -eq 'IAsyncOperation`1'
} | Select-Object -First 1
function Await($operation, [Type]$resultType) {
    $task = $asTask.MakeGenericMethod($resultType).Invoke($null, @($operation))
    $task.Wait() | Out-Null
    $task.Result
}

# Chinese when installed, else the user's profile languages
$chinese = [Windows.Media.Ocr.OcrEngine]::AvailableRecognizerLanguages |
    Where-Object { $_.LanguageTag -like 'zh-*' } | Select-Object -First 1
if ($chinese) {
    $engine = [Windows.Media.Ocr.OcrEngine]::TryCreateFromLanguage($chinese)
} else {
    $engine = [Windows.Media.Ocr.OcrEngine]::TryCreateFromUserProfileLanguages()
}

foreach ($image in $args) {
    $result = [ordered]@{ image = $image; text = ''; confidence = $null; error = $null }
    try {
        if ($null -eq $engine) { throw 'no OCR language installed' }
        $file = Await ([Windows.Storage.StorageFile]::GetFileFromPathAsync($image)) ([Windows.Storage.StorageFile])
        $stream = Await ($file.OpenAsync([Windows.Storage.FileAccessMode]::Read)) ([Windows.Storage.Streams.IRandomAccessStream])
        try {
            $decoder = Await ([Windows.Graphics.Imaging.BitmapDecoder]::CreateAsync($stream)) ([Windows.Graphics.Imaging.BitmapDecoder])
            $bitmap = Await ($decoder.GetSoftwareBitmapAsync()) ([Windows.Graphics.Imaging.SoftwareBitmap])
            $ocr = Await ($engine.RecognizeAsync($bitmap)) ([Windows.Media.Ocr.OcrResult])
            $result.text = (@($ocr.Lines) | ForEach-Object { $_.Text }) -join "`n"
        } finally {
            $stream.Dispose()
        }
    } catch {
        $result.error = $_.Exception.Message
    }
    $out.WriteLine(($result | ConvertTo-Json -Compress))
}
$out.Flush()
exit 0
